/*
 * Searches products by a typed term of at least two characters and shows the hits in a list with
 * descriptions, prices and thumbnails. Each search starts two background downloads, the product
 * search and the size list, which share a pending counter and the hiba error field. Only when that
 * counter returns to zero does fillAdatok choose between an error toast, the empty-result text and
 * the list. ListaAdapter reads the termekek and meretek fields these tasks fill, and ImagesLoader
 * fetches thumbnails on the same AsyncTaskQueue whose execution follows the activity lifecycle.
 * Tapping a hit sends the product and the sizes as JSON to ProductInfoActivity.
 */
package org.renralor.android.pizzaplacc.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.Config;
import org.renralor.android.pizzaplacc.ImageManager;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Meret;
import org.renralor.android.pizzaplacc.entities.Termek;
import org.renralor.android.pizzaplacc.tools.AsyncTaskQueue;
import org.renralor.android.pizzaplacc.tools.MultiImageLoader;
import org.renralor.android.pizzaplacc.tools.Tools;

public class KeresesActivity extends TabbedActivityBase {
	private ListView listView;
	private ProgressBar progressBar;
	private TextView tv_ures;
	private EditText edit_kereses;
	private ImagesLoader imagesLoader;
	private ImageManager imageManager;

	private RemoteServices remoteServices;

	/**
	 * Size list from the latest size download; null until one finishes, or after one that failed.
	 * It serves both the pizza price lines and the extra sent to the product screen.
	 */
	private List<Meret> meretek = null;
	private AsyncTaskQueue asyncTaskQueue;
	
	private ListaAdapter adapter;
	
	/**
	 * Number of downloads still running, counted across all searches; fillAdatok runs only when it
	 * falls back to 0.
	 */
	private int letoltendoAnyagDarab = 0;
	/**
	 * Message of the latest download failure, set from the background threads and cleared by
	 * fillAdatok once it is shown.
	 */
	private String hiba = null;
	
	@Override  
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);

		setContent(R.layout.kereses);
		setHeaderContent(false);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density  = metrics.density;

		// Started here, then suspended in onStop and resumed in onStart, so queued image loads
		// wait while the activity is not visible.
		this.asyncTaskQueue = new AsyncTaskQueue(2, Thread.NORM_PRIORITY);
		asyncTaskQueue.start();
		
		imageManager = new ImageManager((App)getApplication(), "product_thumb");
		// Thumbnails are saved at most 70 dp high; on a screen density of 2.0 that is 140 pixels.
		imageManager.setSavedMaxHeight((int)(70*density), ImageManager.SIZE_SMALL);

		imagesLoader = new ImagesLoader();
		imagesLoader.setBitmapCacheSize(262144);

		listView = (ListView)findViewById(R.id.listView);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		tv_ures = (TextView)findViewById(R.id.tv_ures);

		edit_kereses = (EditText)findViewById(R.id.edit_kereses);
		edit_kereses.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, final int actionId,final KeyEvent event) {
				boolean handled = false;
				// Only the keyboard's search action starts a search; other actions return false
				// and are left to the system.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					onKeresesClick(null);
					handled = true;
				}
				return handled;
			}
		});
		
		remoteServices = ((App)getApplication()).getRemoteServices();

		// The list stays hidden until the first search's results arrive.
		listView.setVisibility(View.GONE);
		adapter = new ListaAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(listItemClicked);

	}

	@Override
	protected void onStart() {
		super.onStart();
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
		// Any exception from quitting the queue is swallowed so the teardown goes on.
		try { asyncTaskQueue.quit(); } 
		catch (Exception e) {}
	}

	@Override
	public void onKeresesClick(View view) {
		String keresesiFeltetel = edit_kereses.getText().toString().trim();
		// The term is trimmed first, so " a " counts as one character and is rejected with a toast
		// before any download starts.
		if (keresesiFeltetel.length() < 2) {
			Toast.makeText(this, "A kereséshez legalább 2 karaktert meg kell adni!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Added to what an earlier search still waits for, so the list is filled once, after the last.
		letoltendoAnyagDarab += 2;

		// Billentyűzet elrejtése, ha látható
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edit_kereses.getWindowToken(), 0);

		// Nothing here depends on which of the two downloads finishes first; the counter makes the
		// later one fill the list.
		try { new getMeretFromURLTask().execute(); } catch (Exception e) { e.printStackTrace(); }
		try { new searchTermekFromURLTask().execute(keresesiFeltetel); } catch (Exception e) { e.printStackTrace(); }

	}

	private AdapterView.OnItemClickListener listItemClicked = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The hit is read straight from termekek by position, because the adapter's getItem
			// returns null.
			Termek termek = termekek.get(position);
			
			Gson gson = new Gson();
			Intent intent = new Intent(KeresesActivity.this, ProductInfoActivity.class);
			// With CLEAR_TOP, an already running ProductInfoActivity in this task is reused and
			// the activities above it are closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP );
			intent.putExtra("termek", gson.toJson(termek));
			// The sizes travel as JSON so the product screen can offer them; Gson writes a null
			// list as "null".
			intent.putExtra("meretek", gson.toJson(meretek));
			startActivityForResult(intent, ACTIVITY_DEFAULT);
            
		}
		
	};

	private class searchTermekFromURLTask extends AsyncTask<String,Object,Object> {
		private List<Termek> results = null;
		
		/**
		 * Hides the previous results and the empty-result text while the new search runs.
		 */
		protected void onPreExecute() {
		     super.onPreExecute();
		     listView.setVisibility(View.GONE);
		     progressBar.setVisibility(View.VISIBLE);
		     tv_ures.setVisibility(View.GONE);
		}

		@Override
		protected List<Termek> doInBackground(String ...params) {
			try {
				
				// The hits are kept in the task's field rather than returned, and onPostExecute
				// reads them from there; on failure they stay null and hiba carries the message.
				results = remoteServices.getTermekek(0,null,params[0],false);

			} catch (Exception e) {
				e.printStackTrace();
				hiba = errorMessage(e);
			}
			
			return null;
		}
		
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so the counter and termekek are only changed there.
			letoltendoAnyagDarab--;
			
			// Replaced even when null, so a failed search also clears earlier hits.
			KeresesActivity.this.termekek = results;
			
			if (letoltendoAnyagDarab==0) fillAdatok();
		}
	}
	private class getMeretFromURLTask extends AsyncTask<Object,Object,Object> {
		private List<Meret> results = null;
		
		/**
		 * Unlike the search task, this leaves the list's visibility alone; the search task already
		 * hides it.
		 */
		protected void onPreExecute() {
		     super.onPreExecute();
		     progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Meret> doInBackground(Object ...params) {
			try {
				
				// Sizes are downloaded again on every search.
				results = remoteServices.syncMeretek();

			} catch (Exception e) {
				e.printStackTrace();
				hiba = errorMessage(e);
			}
			
			return null;
		}
		
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			letoltendoAnyagDarab--;
			
			KeresesActivity.this.meretek = results;
			
			if (letoltendoAnyagDarab==0) fillAdatok();

		}
	}
	
	private void fillAdatok() {
		// Makes the list re-read termekek through the adapter and redraw its rows.
		adapter.notifyDataSetInvalidated();
		progressBar.setVisibility(View.GONE);
		// A failed download is told as such, and no list without its sizes is offered.
		if (hiba != null) { Toast.makeText(this, hiba, Toast.LENGTH_SHORT).show(); hiba = null; }
		else if (termekek==null || termekek.isEmpty()) tv_ures.setVisibility(View.VISIBLE); else listView.setVisibility(View.VISIBLE);
	}

	List<Termek> termekek = null; // A keresés találatai

	// Adapter a találatok listájához
	private class ListaAdapter extends BaseAdapter {
		LayoutInflater layoutInflater;
		private DecimalFormat format;

		public ListaAdapter() {
			layoutInflater = (LayoutInflater)getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
			// Groups thousands with the default locale's separator, e.g. 12500 becomes "12,500" in
			// an English locale.
			format = new DecimalFormat("#,###");
		}

		@Override
		public int getCount() {
			return (termekek==null) ? 0 : termekek.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; the click listener reads termekek by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their old views, so each field below is set again on every call.
			if(convertView == null) {
				convertView = layoutInflater.inflate
						(R.layout.product_item, null);
			}

			Termek termek = termekek.get(position);
			if (termek!=null) {
				TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				TextView tv_leiras = (TextView) convertView.findViewById(R.id.tv_leiras);
				TextView tv_ar = (TextView) convertView.findViewById(R.id.tv_ar);
				ImageView image = (ImageView)convertView.findViewById(R.id.image);

				tv_name.setText(termek.nev_hu);

				String kiegekLeirasa = "";
				List<String> kiegCsoportok = new ArrayList<String>();
				// A group is named only when its category id is positive and its name is
				// non-blank; e.g. feltet_kat 3 named "Feltétek" with all other ids 0 adds
				// "Választható: Feltétek" after a blank line.
				if ((termek.feltet_kat > 0) && (termek.feltet_kat_nev!=null) && (termek.feltet_kat_nev.trim().length()>0)) kiegCsoportok.add(termek.feltet_kat_nev.trim());
				if ((termek.koret_kat > 0) && (termek.koret_kat_nev!=null) && (termek.koret_kat_nev.trim().length()>0)) kiegCsoportok.add(termek.koret_kat_nev.trim());
				if ((termek.hus_kat > 0) && (termek.hus_kat_nev!=null) && (termek.hus_kat_nev.trim().length()>0)) kiegCsoportok.add(termek.hus_kat_nev.trim());
				if ((termek.szosz_kat > 0) && (termek.szosz_kat_nev!=null) && (termek.szosz_kat_nev.trim().length()>0)) kiegCsoportok.add(termek.szosz_kat_nev.trim());

				if (kiegCsoportok.size()>0) kiegekLeirasa = "\n\nVálasztható: " + Tools.implode(", ", kiegCsoportok);

				// Concatenating the parsed HTML with a String keeps only its text and drops any
				// styling.
				tv_leiras.setText(Html.fromHtml(termek.leiras_hu) + kiegekLeirasa);

				// Pizzas get one line per size that has a positive price, e.g. "<meret_nev>: 1,990
				// Ft"; with a null size list the price text is empty.
				if (termek.pizza==1) {
					List<String> meretekAr = new ArrayList<String>();
					if (meretek != null) {
						for (Meret meret : meretek) {
							int ar = termek.getMeretAr(meret.meret_tipus);
							if (ar>0) meretekAr.add(meret.meret_nev + ": " + format.format(ar) + " Ft");
						}
					}
					tv_ar.setText(Tools.implode("\n", meretekAr));
					tv_ar.setTextSize(14);
				} else {
					// Other products show one larger price, or nothing when the price is zero or
					// less.
					if (termek.ar<=0) tv_ar.setText("");
					else {
						tv_ar.setText(format.format(termek.ar) + " Ft");
						tv_ar.setTextSize(23);
					}
				}
				
				imagesLoader.bindImage(termek, termek.id, image, true);
			}

			// The row's tag holds its product, or null when that list entry is null.
			convertView.setTag(termek);

			return convertView;
		}

	}

	/**
	 * Loads thumbnails on the activity's shared AsyncTaskQueue and is given two bitmaps, both
	 * decoded from R.drawable.empty.
	 */
	private class ImagesLoader extends MultiImageLoader<Integer> {

		public ImagesLoader() {
			super(
				KeresesActivity.this.asyncTaskQueue,
				BitmapFactory.decodeResource(KeresesActivity.this.getResources(), R.drawable.empty), 
				BitmapFactory.decodeResource(KeresesActivity.this.getResources(), R.drawable.empty)
			);
		}

		@Override
	    public Bitmap loadImage(Object data, Integer id) throws Exception {
			Termek termek = ((Termek)data);
			String url = termek.large_image_address;
			// Products with a null or blank image address fall back to the app-wide no-image URL.
			if (url==null || url.trim().length()==0) url = Config.noimage_url;

			return imageManager.getImage(
				termek.id,
        		url,
        		ImageManager.SIZE_SMALL,
        		(int)(System.currentTimeMillis()/600000),
        		true
        	);
	    }

	}

}
