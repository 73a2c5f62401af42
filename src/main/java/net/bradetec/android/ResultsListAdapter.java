/*
 * Binds a list of SpeedTestResult objects to list rows and can export the same list as CSV text.
 * The list given to the constructor is kept here and also passed to the ArrayAdapter superclass,
 * so toCsv, clear and getView all read or change that one list. getView reuses or inflates a row,
 * fills date, ping, download and upload, and then, only when all six row views exist, colors the
 * text by the shared Main.sortColumn and picks a network icon from the result's network type.
 */
package net.bradetec.android;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

/**
 * Adapter for the results list.
 *
 */
public class ResultsListAdapter extends ArrayAdapter<SpeedTestResult>{
	
	/**
	 * The same list object the superclass was built with; clear() empties it in place rather than
	 * replacing it.
	 */
	private ArrayList<SpeedTestResult> items;
	
	/**
	 * Display scale for download and upload; with any value other than 0 or 1 getView sets no text
	 * for those two fields.
	 */
	private long unit;

    Context context;
	
	public ResultsListAdapter(Context context, int textViewResourceId, ArrayList<SpeedTestResult> items, long unit){
		super(context, textViewResourceId, items);
		
		this.items = items;
		this.unit = unit;
		this.context = context;
		
		return;
	}
	
	/**
	 * Builds one header line of 18 column names, then one line per item from toCsvRow, each ended
	 * with the platform line separator; an empty list gives the header line alone.
	 */
	public String toCsv(){
		String csv = "id,date,download,upload,latency,jitter,ip,isp,network name,connection type,signal,interface measurement," + "scheduled,server,lat,lon,data received,data sent" + System.getProperty("line.separator");
		
		for(int i = 0; i < this.items.size(); i++){
			csv += items.get(i).toCsvRow();
			csv += System.getProperty("line.separator");
			}
		
		return csv;
		}
	
	@Override
	public void clear(){
		// Empties the shared list directly, then notifies so attached views redraw with zero rows.
		this.items.clear();
		
		this.notifyDataSetChanged();
		
		return;
		}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// A recycled row keeps whatever text, colors and icon it last showed until the steps below
		// overwrite them.
		View v = convertView;
		
		if(v == null){
			LayoutInflater vi = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Inflated with a null parent, so the row is created unattached and the list view adds
			// it itself.
			v = vi.inflate(R.layout.results_list_item, null);
			}
		
		// A position past the end of the list returns the row without filling it, as does a null
		// item below.
		if(this.items.size() > position){
			SpeedTestResult o = this.items.get(position);
			
			if(o != null){
	        	TextView tt = (TextView)v.findViewById(R.id.results_item_date_txt);
	        	
	        	ImageView iv = (ImageView)v.findViewById(R.id.results_item_icon);
	        	
	        	TextView tp = (TextView)v.findViewById(R.id.results_item_ping_txt);
	            
	            TextView td = (TextView)v.findViewById(R.id.results_item_download_txt);
	            
	            TextView tu = (TextView)v.findViewById(R.id.results_item_upload_txt);
	            
	            TextView tc = (TextView)v.findViewById(R.id.results_item_icon_txt);
	            
	            //set row color
	            if((position % 2) == 0){
	            	// Position 0 gets results_row, position 1 the alternate, position 2
	            	// results_row again, and so on.
	            	v.setBackgroundResource(R.drawable.results_row);
		            } else{
		            	v.setBackgroundResource(R.drawable.results_row_alternate);
		        		}
	            
	            if(tt != null){
	            	//set server-date
	                tt.setText(Html.fromHtml(o.getDateHtml()));
	            	}
	            
	            if(tp != null){
	            	//set ping
	                tp.setText(o.getPingText());
	            	}
	            
	            if(td != null){
	            	//set download
	            	//use comma as decimal separator
		        	DecimalFormat format = new DecimalFormat("0.00");
		    		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		    		
		    		symbols.setDecimalSeparator(',');
		    		
		    		format.setDecimalFormatSymbols(symbols);
		    		
		    		// A zero reading shows "-" instead of "0,00".
		    		if(o.getDownloadKbps() == 0){
		    			td.setText("-");
			        	} else{
			        		//unit 0 shows the raw value, unit 1 divides it by 1000
			        		if(this.unit == 0L){
			        			td.setText(format.format(o.getDownloadKbps()));
			                	} else if(this.unit == 1L){
			                		td.setText(format.format((o.getDownloadKbps() / 1000f)));
			                    	}
			        		}
	            	}
	            
	            if(tu != null){
	            	//set upload
	            	//use comma as decimal separator
		        	DecimalFormat format = new DecimalFormat("0.00");
		    		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		    		
		    		symbols.setDecimalSeparator(',');
		    		
		    		format.setDecimalFormatSymbols(symbols);
		    		
		    		if(o.getUploadKbps() == 0){
		    			// As for download, a zero upload shows "-".
		    			tu.setText("-");
			        	} else{
			        		if(this.unit == 0L){
			        			tu.setText(format.format(o.getUploadKbps()));
			                	} else if(this.unit == 1L){
			                		tu.setText(format.format((o.getUploadKbps() / 1000f)));
			                    	}
			        		}
	            	}
	            
	            // Coloring and the icon are applied only when the layout supplied all six views;
	            // otherwise those parts of the row are left as they were.
	            if((tt != null) && (iv != null) && (tp != null) && (td != null) && (tu != null) && (tc != null)){
	            	//semantic highlighting
	            	int wifiIcon = R.drawable.icon_wlan_inact;
	            	int ethernetIcon = R.drawable.icon_ethernet_inact;
	            	int mobileIcon = R.drawable.icon_mobile_inact;
	            	
	            	// Main.sortColumn must be non-null here, since equals is called on it; an
	            	// unmatched value falls through to the last branch, which colors every field
	            	// primary.
	            	if(Main.sortColumn.equals("type")){
	            		//highlight type
	            		tt.setTextColor(BradeTecApp.primaryColor);
	            		tp.setTextColor(BradeTecApp.primaryColor);
	            		td.setTextColor(BradeTecApp.primaryColor);
	            		tu.setTextColor(BradeTecApp.primaryColor);
	            		tc.setTextColor(BradeTecApp.accentColor);
	            		
	            		wifiIcon = R.drawable.icon_wlan;
	            		ethernetIcon = R.drawable.icon_ethernet;
	            		mobileIcon = R.drawable.icon_mobile;
	            		} else if(Main.sortColumn.equals("date")){
	            			//highlight date
	                		tt.setTextColor(BradeTecApp.accentColor);
	                		tp.setTextColor(BradeTecApp.primaryColor);
	                		td.setTextColor(BradeTecApp.primaryColor);
	                		tu.setTextColor(BradeTecApp.primaryColor);
	                		tc.setTextColor(BradeTecApp.primaryColor);
	                		} else if(Main.sortColumn.equals("latency")){
	                			//highlight ping
	                    		tt.setTextColor(BradeTecApp.primaryColor);
	                    		tp.setTextColor(BradeTecApp.accentColor);
	                    		td.setTextColor(BradeTecApp.primaryColor);
	                    		tu.setTextColor(BradeTecApp.primaryColor);
	                    		tc.setTextColor(BradeTecApp.primaryColor);
	                    		} else if(Main.sortColumn.equals("download")){
	                    			//highlight download
	                        		tt.setTextColor(BradeTecApp.primaryColor);
	                        		tp.setTextColor(BradeTecApp.primaryColor);
	                        		td.setTextColor(BradeTecApp.accentColor);
	                        		tu.setTextColor(BradeTecApp.primaryColor);
	                        		tc.setTextColor(BradeTecApp.primaryColor);
	                        		} else if(Main.sortColumn.equals("upload")){
	                        			//highlight upload
	                            		tt.setTextColor(BradeTecApp.primaryColor);
	                            		tp.setTextColor(BradeTecApp.primaryColor);
	                            		td.setTextColor(BradeTecApp.primaryColor);
	                            		tu.setTextColor(BradeTecApp.accentColor);
	                            		tc.setTextColor(BradeTecApp.primaryColor);
	                            		} else{
	                            			tt.setTextColor(BradeTecApp.primaryColor);
	                            			tp.setTextColor(BradeTecApp.primaryColor);
	                            			td.setTextColor(BradeTecApp.primaryColor);
	                            			tu.setTextColor(BradeTecApp.primaryColor);
	                            			tc.setTextColor(BradeTecApp.primaryColor);
	                            			}
	            	
	            	//show icon
	                switch(o.getNetworkType() % 10){
	                case 1:
	                	//wifi
	                	Drawable img = this.getContext().getResources().getDrawable(wifiIcon);
	                	
	                	if(!PrefsHelper.getUseDarkTheme(this.getContext())){
	                		// Outside the dark theme the icon is tinted; mutate() gives this
	                		// drawable its own state so the filter does not carry over to other
	                		// users of the same resource.
	                		img.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
		        			}
	                	
	                	iv.setImageDrawable(img);
	                	
	                	break;
	                	
	                case 2:
	                // Types ending in 2 and 3 both show the mobile icon.
	                case 3:
	                	//mobile
	                	img = this.getContext().getResources().getDrawable(mobileIcon);
	                	
	                	if(!PrefsHelper.getUseDarkTheme(this.getContext())){
	                		img.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
		        			}
	                	
	                	iv.setImageDrawable(img);
	                	
	                	break;
	                	
	                case 4:
	                	//ethernet
	                	img = this.getContext().getResources().getDrawable(ethernetIcon);
	                	
	                	if(!PrefsHelper.getUseDarkTheme(this.getContext())){
	                		img.mutate().setColorFilter(0xFF17337A, PorterDuff.Mode.SRC_IN);
		        			}
	                	
	                	iv.setImageDrawable(img);
	                	
	                	break;
	                	
	                case 0:
	                default:
	                	//unknown
	                	//show blank icon
	                	iv.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.blank_img));
	                	
	                	break;
	                	}
	                
	                // The label is set only inside the all-views-present branch, so a row lacking
	                // any of the six views shows no label update.
	                tc.setText(o.getNetworkLabel(false));
	            	}
	            }
			}
		
		return v;
	}

}
