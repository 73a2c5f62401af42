/*
 * Backs a single-choice list of ServerOption rows. The constructor keeps its own copy of the
 * items, and filterItems rebuilds the visible list from that copy each time. getView inflates a
 * dark or light row layout depending on PrefsHelper.getUseDarkTheme and checks the row whose id
 * equals selectedValue.
 */
package net.bradetec.android;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows ServerOption entries as single-choice rows and can filter them by country or city text.
 */
public class RadioItemAdapter extends ArrayAdapter implements Filterable {

	private ArrayList allItems = null;
	private String selectedValue = "-1";
	
	public RadioItemAdapter(Context context, int resource, ArrayList items,String selectedValue) {
        super(context, resource, items);
        // ArrayAdapter keeps the list it was given as its live data, and clear() empties that same
        // list. The separate copy lets filtering restore every entry, but the caller's items list
        // is also emptied by filterItems.
        allItems = new ArrayList();
        allItems.addAll(items);
        this.selectedValue = selectedValue;
    }
	
	 public void filterItems(CharSequence query) {
	        clear();

	        // An empty query restores the full copy; a null query would throw on length().
	        if(query.length()==0) {
	            addAll(allItems);
	        } else {
	            //for i in all items, if items contains, add it to this ArrayAdapter
	        	
	        	//Filter items by removing accents
	        	String normalizedQuery = TextUtilities.removeAccents(query.toString()).toUpperCase(Locale.getDefault());
	        	String hardTxt1 = TextUtilities.removeAccents(getContext().getResources().getString(R.string.autoselect_txt1)).toUpperCase(Locale.getDefault());
	        	String hardTxt2 = TextUtilities.removeAccents(getContext().getResources().getString(R.string.autoselect_txt2)).toUpperCase(Locale.getDefault());
	        	
	            // Every element must be a ServerOption, or this cast fails.
	            for(ServerOption item:(ArrayList<ServerOption>) allItems){
	            	String iCity = TextUtilities.removeAccents(item.getCity()).toUpperCase(Locale.getDefault());
	            	String iCountry = TextUtilities.removeAccents(item.getCountry()).toUpperCase(Locale.getDefault());
	            	
	                // Both sides are uppercased, so matching ignores case: query "par" matches
	                // city "Paris" as "PAR" in "PARIS". Rows whose city contains the first
	                // auto-select text and whose country contains the second stay visible for any
	                // non-empty query.
	                if ((iCity.contains(hardTxt1) && iCountry.contains(hardTxt2))
	                		|| iCity.contains(normalizedQuery)
	                		|| iCountry.contains(normalizedQuery)) {
	                	
	                    add(item);
	                }
	            }
	        }

	        notifyDataSetChanged();
	    }
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View radioButtonView;
        if(PrefsHelper.getUseDarkTheme(getContext())){
        	radioButtonView = inflater.inflate(R.layout.radio_btn, parent, false);
        }else{
        	radioButtonView = inflater.inflate(R.layout.radio_btn_light, parent, false);
        }
        
        CheckedTextView cv = (CheckedTextView) radioButtonView.findViewById(R.id.radioBtn);
        
        // Only the selected row's checked icon depends on the theme; unchecked rows use one
        // drawable for both themes.
        if(selectedValue.equals(((ServerOption) getItem(position)).getId())){
	           cv.setChecked(true);
	           if(!PrefsHelper.getUseDarkTheme(getContext())){
	        	   cv.setCheckMarkDrawable(R.drawable.radio_checked_light);
	           }else{	        	   
	        	   cv.setCheckMarkDrawable(R.drawable.radio_checked);
	           }
           
        }else{        	
           cv.setChecked(false);
           cv.setCheckMarkDrawable(R.drawable.radio_unchecked);
        }
        
        // Country and city are inserted into HTML unescaped, so characters such as "<" in a name
        // are parsed as markup.
        cv.setText(Html.fromHtml("<big><b>" + ((ServerOption) getItem(position)).getCountry() + "</b></big><br><small>" + ((ServerOption) getItem(position)).getCity() + "</small>"));
        
        return radioButtonView;
    }
	
}
