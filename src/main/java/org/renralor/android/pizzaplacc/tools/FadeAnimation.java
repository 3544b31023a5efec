/*
 * Fades a view in from fully transparent to opaque over a given number of milliseconds. The
 * constructor chooses the mechanism by API level. Below Honeycomb it prepares a LinearInterpolator
 * for a view AlphaAnimation. From Honeycomb on it looks up ObjectAnimator's ofFloat, setDuration
 * and start methods by reflection, and startAnimation calls them on the view's "alpha" property.
 * Reflection errors are printed and not rethrown.
 */
package org.renralor.android.pizzaplacc.tools;

import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import java.lang.reflect.Method;

public class FadeAnimation {	
	private LinearInterpolator linearInterpolator;
	
	private Class objectAnimatorClass;
	private Method ofFloat;
	private Method setDuration;
	private Method startAnimation;
	
	/**
	 * Read once per instance, so the constructor and startAnimation always take the same branch.
	 */
	private int androidVersion = Build.VERSION.SDK_INT;
		
	public FadeAnimation(){
		if(androidVersion < Build.VERSION_CODES.HONEYCOMB) {
			linearInterpolator = new LinearInterpolator();
		}
		else{
			// ObjectAnimator is looked up by reflection
			try{
				objectAnimatorClass = Class.forName("android.animation.ObjectAnimator");
				ofFloat = objectAnimatorClass.getMethod("ofFloat", Object.class, String.class, float[].class);
				setDuration= objectAnimatorClass.getMethod("setDuration", long.class);
				startAnimation = objectAnimatorClass.getMethod("start");
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void startAnimation(View v, int duration)
	{	
		if(androidVersion < Build.VERSION_CODES.HONEYCOMB) {
			Animation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
			alphaAnimation.setInterpolator(linearInterpolator);
			alphaAnimation.setDuration(duration);
			v.startAnimation(alphaAnimation);
		}
		else{
			try{	        	
				// ofFloat is static, hence the null receiver. The float array fills its varargs
				// float[] parameter.
				Object oa = ofFloat.invoke(null, v, "alpha", new float[] { 0f, 1f });
				// The boxed int duration is widened by reflection to setDuration's long parameter.
				setDuration.invoke(oa, duration);			
				startAnimation.invoke(oa);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
