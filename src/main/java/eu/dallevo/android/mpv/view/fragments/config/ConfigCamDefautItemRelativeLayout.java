/*
 * A compound view pairing a title, a help icon and a spinner so a caller can choose among labelled
 * numbers. init inflates the layout and attaches an empty string adapter. setListe then fills the
 * adapter with labels and keeps a parallel list of numbers, so spinner position i stands for
 * values.get(i). The getters read the number at the selected position, and the setValue overloads
 * select an item by number or by label. Because values starts null, setListe must run before any
 * getter or setValue(Number).
 */
package eu.dallevo.android.mpv.view.fragments.config;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

import eu.dallevo.android.mpv.R;


public class ConfigCamDefautItemRelativeLayout extends RelativeLayout
{
	private TextView					titleView;
	private AppCompatImageView			helpIcon;
	private ArrayAdapter<String>		adapter;
	private Spinner						spinner;
	private List<String>				labels;
	/**
	 * Parallel to labels, index for index. It is held as Number so both the int and double readers
	 * work.
	 */
	private List<? extends Number>		values;
	
	
	public ConfigCamDefautItemRelativeLayout(Context context)
	{
		super(context);
		init(null);
	}
	
	public ConfigCamDefautItemRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(attrs);
	}
	
	public ConfigCamDefautItemRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init(attrs);
	}
	
	
	// ==================== Initialisations ====================
	
	private void init(AttributeSet attrs)
	{
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.widget_config_cam_defaut_item_layout, this, true);
		
		this.titleView = findViewById(R.id.title_view);
		this.spinner = findViewById(R.id.spinner);
		this.helpIcon = findViewById(R.id.spinner_info_view);
		
		// Starts from an empty ArrayList, which can grow, so clear and addAll in setListe can
		// replace its entries.
		this.adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new ArrayList<String>());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinner.setAdapter(adapter);
		
		
		// Styled attributes are not read in the layout editor preview, so the title stays empty
		// there.
		if (!isInEditMode())
		{
			if (attrs != null)
			{
				TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ConfigCamDefaultItemRelativeLayout);
				try
				{
					String titreParDefaut = a.getString(R.styleable.ConfigCamDefaultItemRelativeLayout_config_titre);
					// A missing config_titre attribute comes back null and is shown as an empty
					// title.
					if (titreParDefaut == null)
					{
						titreParDefaut = "";
					}
					titleView.setText(titreParDefaut);
				}
				catch (Exception e)
				{
					// RIEN
				}
				finally
				{
					// The TypedArray is recycled in finally, so this happens even if reading the
					// title failed.
					a.recycle();
				}
			}
		}
	}
	
	public double getValueDouble()
	{
		// Example: labels ["1/2", "1"] and values [0.5, 1]; with the second item selected, this
		// returns 1.0.
		return this.values.get(spinner.getSelectedItemPosition()).doubleValue();
	}
	
	public int getValueInt()
	{
		return this.values.get(spinner.getSelectedItemPosition()).intValue();
	}
	
	public void setListe(List<String> labels, List<? extends Number> values)
	{
		this.labels = labels;
		this.values = values;
		// Earlier entries are replaced, not merged.
		adapter.clear();
		adapter.addAll(labels);
		adapter.notifyDataSetChanged();
	}
	
	// ==================== Setter ====================
	
	public void setOnItemClickListener(android.widget.AdapterView.OnItemSelectedListener listener)
	{
		// The listener receives selection changes, not clicks.
		spinner.setOnItemSelectedListener(listener);
	}
	
	public void setTextAide(final int titleId, final int messageId)
	{
		helpIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A new dialog is built on each tap from the title and message ids captured when
				// setTextAide was called.
				final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
				dialog.setTitle(titleId);
				dialog.setMessage(getResources().getString(messageId));
				dialog.setCancelable(true);
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}
	
	public void setTitre(int titreId)
	{
		titleView.setText(titreId);
	}
	
	public void setTitre(String titre)
	{
		titleView.setText(titre);
	}
	
	public void setValue(Number value)
	{
		// indexOf compares with equals, so the Number must have the same boxed type as the stored
		// values: Integer 1 does not match Double 1.0.
		int position = values.indexOf(value);
		spinner.setSelection(position);
	}
	
	public void setValue(String valueLabel)
	{
		if (valueLabel != null)
		{
			int position = adapter.getPosition(valueLabel);
			spinner.setSelection(position);
		}
	}
}
