package org.renralor.android.pizzaplacc.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.renralor.android.pizzaplacc.R;

/**
 * Base for screens with a tab bar: it supplies the header slot, the content slot, and forwards
 * RESULT_CLOSE.
 */
public class TabbedActivityBase extends ActivityBase {

	private FrameLayout content;						// a tartalom helye, ide kerül az aktuális nézet
	private FrameLayout headerContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tabbed_frame);
        // The default result is cancelled; only RESULT_CLOSE is passed back up.
        setResult(RESULT_CANCELED);
        content = (FrameLayout) findViewById(R.id.content);
        headerContainer = (FrameLayout) findViewById(R.id.header_container);
    }

    /**
     * Fejléc tartalmának beillesztése
     * @param mainScreen true esetén a fő fejléc, egyébként a kisebb fejléc kerül be
     */
    public void setHeaderContent(boolean mainScreen) {
		View headerContent;
		if (mainScreen) {
	    	headerContent = getLayoutInflater().inflate(R.layout.header, null);
		} else {
	    	headerContent = getLayoutInflater().inflate(R.layout.header2, null);
		}
		// Adds to the header each time, so it should be called once per activity.
		headerContainer.addView(headerContent);
    }

    /**
     * Beállítunk egy szöveg resource-ot a fejléc bezáró mezőjébe, ha a fejlécben van ilyen
     * @param closeTextRes
     */
    public void setHeaderCloseText(int closeTextRes) {
    	// Not every header layout has a close field, so a missing view is ignored.
    	TextView openParentActivity = (TextView) headerContainer.findViewById(R.id.tv_header_close);
    	if (openParentActivity != null) {
    		openParentActivity.setText(closeTextRes);
    	}
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_CLOSE: az összes activity bezárása, továbbadjuk a hívónak
        if (resultCode == RESULT_CLOSE) {
            setResult(RESULT_CLOSE);
            finish();
        }
    }

    /**
     * Menü megnyitása
     */
    public void openMenu() {
    	showMenu(true);
    }
    
    public void onMoreClick(View view) {
    	showMenu(false);
    }


    
	// Segédfüggvény arra, hogy egy XML layoutot a tartalomba tegyünk
    protected void setContent(int resourceId) {
    	LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View view = layoutInflater.inflate(resourceId, null);
        setContent(view);
    }
    
    protected void setContent(View view) {
        // Fills the content area, whatever the inflated layout specified.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        content.addView(view);
    }

    /**
     * A felső sáv jelenleg aktív gombjának beállítása
     */
    protected void setCurrent(int resourceId) {
    	// Records which tab is active; the id must exist in the tab bar, or findViewById returns
    	// null and the next line throws.
    	currentViewId = resourceId;
    	View currentViewGroup = findViewById(resourceId);
    	currentViewGroup.setBackgroundResource(R.drawable.bg_selected);
    }
    
    // Resource azonosító lekérése név és típus alapján
    public static int getResourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

}
