/*
 * Shows the logged-in user's saved addresses fetched from the remote service, either to edit them
 * or, when started with "select_address", to pick one and return it to the caller as JSON.
 * onCreate reads the extras and starts contentLoaderTaskWithCimek; its background step fetches the
 * list, and its post step stores it in cimek and calls updateList. updateList rebuilds addresses,
 * which ListaAdapter and the click listener both read by position. Editing goes through
 * EditAddressActivity for a result, and a RESULT_OK reply triggers a fresh load.
 */
package org.renralor.android.pizzaplacc.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.renralor.android.pizzaplacc.App;
import org.renralor.android.pizzaplacc.R;
import org.renralor.android.pizzaplacc.RemoteServices;
import org.renralor.android.pizzaplacc.entities.Cim;
import org.renralor.android.pizzaplacc.entities.Login;
import org.renralor.android.pizzaplacc.entities.User;
import org.renralor.android.pizzaplacc.tools.ProgressDialogTask;

public class AddressListActivity extends ActivityBase {
	/**
	 * Request code for EditAddressActivity, matched in onActivityResult.
	 */
	private static final int ACTIVITY_EDIT=1;
	
	private RemoteServices remoteServices;

	private ListView listView;
	private ListaAdapter adapter;
	private TextView tv_title;
	private TextView tv_lista_ures;
	private Button btn_uj_cim;
	
	/**
	 * cimek holds the raw server result, and addresses is derived from it. Both stay null until a
	 * load succeeds, which the adapter shows as zero rows.
	 */
	private List<Cim> cimek = null;
	private List<ListItem> addresses = null;

	private User user = null;
	
	/**
	 * Read from the "select_address" extra; when true, tapping a row returns the address instead
	 * of opening the editor.
	 */
	private boolean selectAddress = false;
	/**
	 * Address preselected by the caller; updateList matches it by id to scroll to its row.
	 */
	private Cim selected = null;
	/**
	 * Becomes true when select mode gets an empty list and then stays true; getView hides the edit
	 * button while both flags are true.
	 */
	private boolean cimjegyzekUres=false;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_list);
		
		// Default result, so leaving by back or finishing early reports canceled to the caller.
		setResult(RESULT_CANCELED);
		
		listView = (ListView) findViewById(R.id.listView);
		
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_lista_ures = (TextView) findViewById(R.id.tv_lista_ures);
		btn_uj_cim = (Button) findViewById(R.id.btn_ujcim);
		
		App app = (App) getApplication();
		remoteServices = app.getRemoteServices();
		
		user = app.getLoggedInUser();
		// Without a logged-in user the screen closes with RESULT_CANCELED; the return skips the
		// load, which needs user.
		if (user == null){
			finish();
			return;
		}
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			selectAddress = bundle.getBoolean("select_address",false);
			if (bundle.containsKey("selected")){
				// The extra holds a Cim as Gson JSON, the same format this screen returns under
				// "selected".
				selected = new Gson().fromJson(bundle.getString("selected"), Cim.class);
			}
		}
		
		new contentLoaderTaskWithCimek().execute(AddressListActivity.this);
		
		adapter = new ListaAdapter();
		listView.setAdapter(adapter);		
		listView.setOnItemClickListener(listItemClicked);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only an OK reply from the editor reloads the list; a canceled edit keeps the current
		// rows.
		if (requestCode == ACTIVITY_EDIT){
			if (resultCode == RESULT_OK){
				new contentLoaderTaskWithCimek().execute(AddressListActivity.this);
			}
		}
	}
	
	private OnItemClickListener listItemClicked = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adview, View view, int pos,
				long index) {
			
			// pos indexes addresses, the same list whose size getCount reports.
			ListItem item = addresses.get(pos);
			Cim cim = item.address;
			
			if (!selectAddress){
				Intent i = new Intent(AddressListActivity.this, EditAddressActivity.class);
				// The Cim travels through the intent as a Gson JSON string.
				i.putExtra("address",new Gson().toJson(cim));
				startActivityForResult(i, ACTIVITY_EDIT);				
			}else{
				Intent i=new Intent();				
				i.putExtra("selected",new Gson().toJson(cim));

				// The caller reads the chosen address from the "selected" extra of this OK result.
				setResult(RESULT_OK, i);
				finish();
			}
			
		}
		
	};
	
	private OnClickListener onEditClick = new OnClickListener(){

		@Override
		public void onClick(View v) {
			// getView sets this tag to the row's Cim.
			Cim cim = (Cim)v.getTag();
			Intent i = new Intent(AddressListActivity.this, EditAddressActivity.class);
			i.putExtra("address",new Gson().toJson(cim));
			startActivityForResult(i, ACTIVITY_EDIT);	
		}
		
	};
	
	
	private void updateList(){
		try{
			// When a load fails, cimek is null and this copy throws. The catch logs it, addresses
			// keeps its previous value (null before the first success), and the steps below still
			// run.
			List<Cim> temp = new ArrayList<Cim>(cimek);			
			
			if (temp.isEmpty() && selectAddress){
				cimjegyzekUres=true;
			}
			
			addresses = new ArrayList<AddressListActivity.ListItem>(temp.size());
			
			for (Iterator<Cim> iterator = temp.iterator(); iterator.hasNext();) {
				Cim cel = iterator.next();
				ListItem item = new ListItem();
				item.address = cel;
				// Row text is the town followed by the street, joined as "telepules, utca".
				item.address_str = new SpannedString(cel.telepules+", "+cel.utca);
				addresses.add(item);
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		
		tv_lista_ures.setVisibility((addresses == null || addresses.isEmpty())?View.VISIBLE:View.GONE);
		
		if (selected != null && addresses != null){
			int len = addresses.size();
			
			for (int i=0; i<len;i++){
				// The first row whose id matches is scrolled to, and the loop stops there.
				if (addresses.get(i).address.id == selected.id){
					listView.setSelection(i);
					break;
				}
			}
		}
	}
	
	private class ListaAdapter extends BaseAdapter{
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		public int getCount() {			
			return (addresses==null)?0:addresses.size();
		}
	

		public Object getItem(int position) {
			// Rows are read from addresses directly, not through getItem.
			return null;
		}

		public long getItemId(int position) {
			return position;
		}
	
		public View getView(final int pos, View convertView, ViewGroup parent) {
			
			final View v;
			
			// A recycled convertView is reused and its fields are all set again below.
			if (convertView == null){				
				v = layoutInflater.inflate(R.layout.address_item, null);
			}else{
				v = convertView;
			}
			
			
			
			ListItem item = addresses.get(pos);
			final Cim cim = item.address;
			
			if (cim != null){
				TextView tv_nev = (TextView) v.findViewById(R.id.tv_name);
				TextView tv_cim_nev = (TextView) v.findViewById(R.id.tv_cim_nev);				
				TextView tv_cim = (TextView) v.findViewById(R.id.tv_address);
				View btn = v.findViewById(R.id.btn_edit);
				if (selectAddress == false || cimjegyzekUres == false){
					btn.setVisibility(View.VISIBLE);
					btn.setTag(cim);
					btn.setOnClickListener(onEditClick);
					// Keeping the button non-focusable lets the row itself still receive item
					// clicks.
					btn.setFocusable(false);
				}else{
					btn.setVisibility(View.INVISIBLE);
				}
				
				tv_nev.setText(cim.vez_nev+" "+cim.ker_nev);

				// The empty string is written back into the shared Cim, so later JSON carries ""
				// instead of null.
				if (cim.megnevezes == null){
					cim.megnevezes="";
				}
				if (cim.megnevezes.length()>0){
					tv_cim_nev.setVisibility(View.VISIBLE);
					tv_cim_nev.setText(Html.fromHtml("<b>"+getString(R.string.tv_cim_nev)+"</b> "+cim.megnevezes));
				}else{
					tv_cim_nev.setVisibility(View.GONE);
				}
				tv_cim.setText(item.address_str);
			}
			
			// The row's tag is its Cim, or null when the item has no address.
			v.setTag(cim);
			
			return v;
		}
	
		public ListaAdapter() {

		}
		
	}
	
	private class ListItem{
		public Spanned address_str;
		public Cim address;
	}
	
	
	private class contentLoaderTaskWithCimek extends ProgressDialogTask<Object, Object, Object>{
		
		/**
		 * Written in doInBackground and read in onPostExecute.
		 */
		private List<Cim> results = null;
		/**
		 * Null means success; otherwise it holds the text from errorMessage, shown as a toast.
		 */
		private String hiba = null;
		
		public contentLoaderTaskWithCimek() {
			super(AddressListActivity.this, getString(R.string.msg_turelem), true);
		}

		
		@Override
		protected void onPreExecute() {			
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... params) {	
			Login login = new Login();
			// Fills login with the user's credentials for the request.
			user.getLoginData(login);
			
			try{
				results = remoteServices.userCimek(login);
				
			}catch(Exception e){
				e.printStackTrace();
				hiba = errorMessage(e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Object result) {			
			super.onPostExecute(result);
			// On failure results is null, so updateList keeps the old rows, and then the error
			// toast appears.
			cimek = results;
			updateList();
			if (hiba != null)
				Toast.makeText(AddressListActivity.this, hiba, Toast.LENGTH_SHORT).show();
		}
		
	}


	/**
	 * No "address" extra is passed, so the editor starts empty; an OK reply reloads the list.
	 */
	public void onUjcimClick(View v){
		Intent i = new Intent(AddressListActivity.this, EditAddressActivity.class);
		startActivityForResult(i, ACTIVITY_EDIT);
	}
}
