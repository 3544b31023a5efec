/*
 * Shows the products of one category, which arrives as JSON in the "kategoria" extra; without that
 * extra the activity finishes at once. A pizza category starts two downloads (sizes and products)
 * and any other category starts only the product download. letoltendoAnyagDarab counts the
 * downloads still pending, and the task that brings it to zero builds the list through fillAdatok.
 * ListaAdapter renders each Termek row, with one price line per size for pizzas, while
 * ImagesLoader fetches thumbnails through imageManager on asyncTaskQueue, which is paused and
 * resumed with the activity. Tapping a row opens ProductInfoActivity with the product, the
 * category and the sizes as JSON.
 */
package org.renralor.android.pizzaplacc.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.Config;
import org.renralor.android.pizzaplacc.ImageManager;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Kategoria;
import org.renralor.android.pizzaplacc.entities.Meret;
import org.renralor.android.pizzaplacc.entities.Termek;
import org.renralor.android.pizzaplacc.tools.AsyncTaskQueue;
import org.renralor.android.pizzaplacc.tools.MultiImageLoader;
import org.renralor.android.pizzaplacc.tools.Tools;

public class ProductsActivity extends TabbedActivityBase {

	private ProgressBar progressBar;
	private RemoteServices remoteServices;
	private ImagesLoader imagesLoader;
	private ImageManager imageManager;
	private AsyncTaskQueue asyncTaskQueue;
	
	private ListView listView;
	private TextView tv_title;
	private TextView tv_kat_ures;

	private Kategoria kategoria;
	private List<Termek> termekek = null;
	private List<Meret> meretek = null;

	/**
	 * Set in getSubDataFromURL before any task starts, then decremented once in each task's
	 * onPostExecute.
	 */
	private int letoltendoAnyagDarab = 0;

	SharedPreferences prefs = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent(R.layout.main);
        setCurrent(R.id.etlap);
		setHeaderContent(false);

		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView = (ListView) findViewById(R.id.listView);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_kat_ures = (TextView) findViewById(R.id.tv_kat_ures);

		float density = getResources().getDisplayMetrics().density;

		asyncTaskQueue = new AsyncTaskQueue(2, Thread.NORM_PRIORITY);
		asyncTaskQueue.start();

		imageManager = new ImageManager((App) this.getApplication(), "product_thumb");
		// Thumbnails are stored at most 70 dp tall; for example a density of 2.0 gives (int)(70.0f
		// * 2.0) = 140 pixels.
		imageManager.setSavedMaxHeight((int)(70.0f * density), ImageManager.SIZE_SMALL);

		imagesLoader = new ImagesLoader();
		// 256 * 1024 = 262144 is passed as the bitmap cache size.
		imagesLoader.setBitmapCacheSize(256 * 1024);
		
		Gson gson = new Gson();
        remoteServices = ((App) this.getApplication()).getRemoteServices();
		Bundle extras = getIntent().getExtras();

		// The category is deserialized with Gson and its name becomes the title; with nothing to
		// load, the screen simply closes.
		if ((extras != null) && extras.containsKey("kategoria")) {
			this.kategoria = gson.fromJson(extras.getString("kategoria"), Kategoria.class);
			tv_title.setText(kategoria.getName());
			getSubDataFromURL();
		} else {
			finish();
		}
    }

    public void onRefreshClick(View view) {
    	finish();
	}

    @Override
    protected void onStart() {
    	super.onStart();
    	// Image loading runs only while the activity is started: suspended in onStop, resumed
    	// here.
    	asyncTaskQueue.resumeExecution();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	asyncTaskQueue.suspendExecution();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	try {
			// Any exception from quit is swallowed, so teardown goes on regardless.
			asyncTaskQueue.quit();
		} catch (Exception e) {
		}
    }

    private AdapterView.OnItemClickListener listItemClicked = new AdapterView.OnItemClickListener() {
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    		// position indexes termekek directly, which matches ListaAdapter.getCount using the
    		// size of the same list.
    		Termek termek = termekek.get(position);
    		Gson gson = new Gson();
	        Intent intent = new Intent(ProductsActivity.this, ProductInfoActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.putExtra("termek", gson.toJson(termek));
	        intent.putExtra("kategoria", gson.toJson(kategoria));
	        // For a non-pizza category meretek is never loaded and stays null, which Gson writes
	        // as "null".
	        intent.putExtra("meretek", gson.toJson(meretek));
            startActivityForResult(intent, ACTIVITY_DEFAULT);
    	}
    };

    
	private void getSubDataFromURL() {
		// The counter is set before either execute call; each onPostExecute runs later on this UI
		// thread, so it always sees the full count.
		if (kategoria.pizza == 1) {
			letoltendoAnyagDarab = 2;
			try {
				new getMeretFromURLTask().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				new getTermekFromURLTask().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			letoltendoAnyagDarab = 1;
			try {
				new getTermekFromURLTask().execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Minden háttérfolyamat lefutott, elkészítjük a listát
	 */
	private void fillAdatok() {
		// The adapter is installed even when loading failed, so getCount falls back to 0 for a
		// null list.
		listView.setAdapter(new ListaAdapter());
		listView.setOnItemClickListener(listItemClicked);
		
		// The empty-category text replaces the list when there are no products, or when a pizza
		// category has no sizes loaded.
		if ((termekek == null) || (termekek.size() == 0) || ((kategoria.pizza == 1) && (meretek == null))) {
			listView.setVisibility(View.GONE);
			tv_kat_ures.setVisibility(View.VISIBLE);
		}
	}
	

	private class getMeretFromURLTask extends AsyncTask<Object, Object, Object> {
		private List<Meret> results = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressBar.setVisibility(View.VISIBLE);
		}
	    /**
	     * The download lands in the results field rather than in the return value; onPostExecute
	     * ignores its argument. If the call throws, results stays null.
	     */
	    protected List<Meret> doInBackground(Object... params) {
    		try {
    			results = remoteServices.syncMeretek();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return(null);
	    }
	    protected void onPostExecute(Object result) {
	    	super.onPostExecute(result);
	    	// Decremented here on the UI thread, also after a failed download, so only the task
	    	// handled last sees zero and fills the list.
	    	letoltendoAnyagDarab--;
	    	// null here means the size download failed; fillAdatok then shows the empty text for
	    	// this pizza category.
	    	meretek = results;

	    	if (letoltendoAnyagDarab == 0) {	// minden aszinkron folyamat lefutott, mehet a lista
	        	fillAdatok();
	        	progressBar.setVisibility(View.GONE);
	    	}
	    }
	}
	

	private class getTermekFromURLTask extends AsyncTask<Object, Object, Object> {
		private List<Termek> results = null;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressBar.setVisibility(View.VISIBLE);
		}
	    protected List<Termek> doInBackground(Object... params) {
    		try {
    			// Products of this category only; on failure results stays null and the list ends
    			// up empty.
    			results = remoteServices.getTermekek(kategoria.id, null, null, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return(null);
	    }
	    protected void onPostExecute(Object result) {
	    	super.onPostExecute(result);
	    	letoltendoAnyagDarab--;
	    	termekek = results;

	    	if (letoltendoAnyagDarab == 0) {	// minden aszinkron folyamat lefutott, mehet a lista
	        	fillAdatok();
	        	progressBar.setVisibility(View.GONE);
	    	}
	    }
	}

	
	private class ListaAdapter extends BaseAdapter {

		LayoutInflater layoutInflater = null;
		/**
		 * Groups thousands using the default locale, e.g. 2490 becomes "2,490" in an English
		 * locale.
		 */
		private DecimalFormat format = new DecimalFormat("#,###");
		
		public ListaAdapter() {
			// Létrehozunk egy layoutInflater példányt
	        layoutInflater = (LayoutInflater) ProductsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
		}
		
		public int getCount() {
			return((termekek == null) ? 0 : termekek.size());
		}

		public Object getItem(int position) {
			// Rows carry their product in the view tag (set at the end of getView) instead of
			// through getItem.
			return(null);
		}

		public long getItemId(int position) {
			return(position);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
            	// A new row is inflated only when no recycled view is offered.
            	view = layoutInflater.inflate(R.layout.product_item, null);
            }
            Termek termek = termekek.get(position);
			if (termek != null) {
            	TextView tv_nev = (TextView) view.findViewById(R.id.tv_name);
            	TextView tv_leiras = (TextView) view.findViewById(R.id.tv_leiras);
            	TextView tv_ar = (TextView) view.findViewById(R.id.tv_ar);
            	ImageView iv_image = (ImageView) view.findViewById(R.id.image);
            	
            	tv_nev.setText(termek.nev_hu);
            	
            	// A leíráshoz hozzáfűzzük a választható kategóriák szövegeit
            	List<String> valasztekok = new ArrayList<String>();
            	// Each of the four optional choice groups is listed only when its id is positive
            	// and its name is not blank; two such names A and B give "\n\nVálasztható: A, B".
            	if ((termek.feltet_kat > 0) && (termek.feltet_kat_nev != null) && (termek.feltet_kat_nev.trim().length() > 0)) {
            		valasztekok.add(termek.feltet_kat_nev.trim());
            	}
            	if ((termek.koret_kat > 0) && (termek.koret_kat_nev != null) && (termek.koret_kat_nev.trim().length() > 0)) {
            		valasztekok.add(termek.koret_kat_nev.trim());
            	}
            	if ((termek.hus_kat > 0) && (termek.hus_kat_nev != null) && (termek.hus_kat_nev.trim().length() > 0)) {
            		valasztekok.add(termek.hus_kat_nev.trim());
            	}
            	if ((termek.szosz_kat > 0) && (termek.szosz_kat_nev != null) && (termek.szosz_kat_nev.trim().length() > 0)) {
            		valasztekok.add(termek.szosz_kat_nev.trim());
            	}
            	String append = (valasztekok.size() > 0) ? ("\n\nVálasztható: " + Tools.implode(", ", valasztekok)) : "";
            	// Concatenating with a String turns the Spanned from Html.fromHtml into plain text
            	// before it is set.
            	tv_leiras.setText(Html.fromHtml(termek.leiras_hu) + append);
            	
            	if (kategoria.pizza == 1) {
                    List<String> meretek_arak = new ArrayList<String>();
            		// Here meretek is not null: fillAdatok hides the list of a pizza category whose
            		// sizes failed to load.
            		for (Meret meret : meretek) {
            			// Sizes without a positive price for this product are left out; sizes
            			// priced 1990 and 2990 give two lines joined by a newline.
            			int ar = termek.getMeretAr(meret.meret_tipus);            			
            			if (ar > 0) {
                			meretek_arak.add(meret.meret_nev + ": " + format.format(ar) + " Ft");
            			}
            		}
            		tv_ar.setText(Tools.implode("\n", meretek_arak));            		
            		tv_ar.setTextSize(14.0f);
            	} else {
            		// A non-positive price leaves the price field empty.
            		if (termek.ar > 0) {
            			tv_ar.setText(format.format(termek.ar) + " Ft");
            			tv_ar.setTextSize(23.0f);
            		} else {
            			tv_ar.setText("");
            		}
            	}
            	
    			// The thumbnail is keyed by the product id.
    			imagesLoader.bindImage(termek, termek.id, iv_image, true);
            }
        	// The Termek is kept on the row itself, since getItem returns null.
        	view.setTag(termek);
			return(view);
		}
	}

	
	private class ImagesLoader extends MultiImageLoader<Integer> {

		public ImagesLoader() {
			// The same empty drawable is decoded for both bitmaps given to MultiImageLoader.
			super(asyncTaskQueue, BitmapFactory.decodeResource(getResources(), R.drawable.empty),
									BitmapFactory.decodeResource(getResources(), R.drawable.empty));
		}
		
		public Bitmap loadImage(Object entity, Integer params) throws Exception {

			Termek termek = (Termek) entity;
			String image_url = termek.large_image_address;
			// A missing or blank image address falls back to Config.noimage_url.
			if ((image_url == null) || (image_url.trim().length() == 0)) {
				image_url = Config.noimage_url;
			}
			// The fifth argument is the current time in ten-minute units, millis / 600000, so it
			// changes once every ten minutes.
			return(imageManager.getImage(termek.id, image_url, ImageManager.SIZE_SMALL, (int)(System.currentTimeMillis() / (1000 * 60 * 10)), true));
		}
	}

}
