/*
 * Feeds a list view with a header row at position 0, followed by one row per Phrase.PhraseState.
 * Each row shows the phrase's name, entry and exit percentages, and melody and rhythm behaviour
 * with their lags. Each button is tagged with a TAG_ code. On touch release, the internal listener
 * climbs from the touched button to the row root, reads the list index stored in the row's
 * ViewHolder, and passes that index and the button's code to the ExternalListener. The row whose
 * index equals mark is drawn red.
 */
package com.evvalor.OMI.Editors;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evvalor.OMI.Orch.Phrase;
import com.evvalor.OMI.R;

import java.util.ArrayList;
import java.util.List;

public class PhraseAdapter extends BaseAdapter {
    private Activity mContext;
    private LayoutInflater mLayoutInflater;
    private List<Phrase.PhraseState> list;
    /**
     * While this is true, every item row is inflated afresh, so convertView is never reused and
     * the getTag branch is not taken.
     */
    private static boolean NOCACHE = true;
    
    private int item_layout;
    private int header_layout;
    
    /**
     * The TAG_ values are stored as view tags on a row's buttons and come back as the tag argument
     * of ExternalListener.onClick.
     */
    public static final int TAG_IN 			= 10;		// <tag> Вход в фразу <tag>
    public static final int TAG_MELODY 		= 11;		// <tag> Результирующая мелодия <tag>
    public static final int TAG_MELODY_LAG  = 12;		// <tag> лаг для мелодии <tag>
    public static final int TAG_RITHM 	 	= 13;      	// <tag> Результирующий ритм <tag>
    public static final int TAG_RITHM_LAG	= 14;		// <tag> лаг для ритма <tag>
    public static final int TAG_OUT_UP 		= 15;  		// <tag> +Выход из фразы <tag>
    public static final int TAG_OUT_DN 		= 16;  		// <tag> -Выход из фразы <tag>   
    public static final int TAG_DEL 		= 17;       // <tag> Удалить фразу <tag>
    
    
	private ExternalListener externalListener = null;
    /**
     * The index argument counts list elements, so it is one less than the adapter position.
     */
    public interface ExternalListener {void onClick(int index, int tag);}
    
    /**
     * Holds the list index of the highlighted row; -1 matches no row, since indices start at 0.
     */
    public int mark = -1;

    public PhraseAdapter(Activity context, int lay) {
        mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
        item_layout = lay;
    }
    

	// количество элементов в списке
    public int getCount() {
        // The extra one is the header row, so an empty or unset list still shows the header.
        return (list == null ? 0 : list.size()) + 1;
    }
    
    // получение объекта по позиции в списке
    public Object getItem(int position) {
        // Takes a list index, not an adapter position; getView passes position - 1.
        return list.get(position);
    }
    
    // получение ID объекта по позиции в списке 
    public long getItemId(int position) {
        return position;
    }
    
    
    // получение View по позиции
    public View getView(int position, View convertView, ViewGroup parent) {

    	
        // The header layout comes from setHeaderLayout, which therefore has to be called before
        // the list is shown.
        if ( position == 0 ) {
    		convertView = mLayoutInflater.inflate(header_layout, null);
        	
    	}
    	else  {
    		ViewHolder holder;
        	
    		if (convertView == null || NOCACHE ) {
    			convertView = mLayoutInflater.inflate(item_layout, null);
                holder = new ViewHolder();
                holder.phraseIn = (Button) convertView.findViewById(R.id.phrase_in);
                holder.tvName = (TextView) convertView.findViewById(R.id.phrase_name);
                holder.btMelody = (Button) convertView.findViewById(R.id.phrase_melody);
                holder.btRithm = (Button) convertView.findViewById(R.id.phrase_rithm);
                holder.btMelodyLag = (Button) convertView.findViewById(R.id.phrase_melody_lag);
                holder.btRithmLag  = (Button) convertView.findViewById(R.id.phrase_rithm_lag);
                holder.tvOut = (TextView) convertView.findViewById(R.id.phrase_out);
                holder.btOutPlus = (Button) convertView.findViewById(R.id.phrase_out_up);
                holder.btOutMinus = (Button) convertView.findViewById(R.id.phrase_out_dn);
                holder.btDelete = (ImageButton) convertView.findViewById(R.id.phrase_del);
                convertView.setTag(holder);
    		} 
            else {
                holder = (ViewHolder) convertView.getTag();
            }
        	
            // Item rows are shifted by the header: position 3 shows list element 2 and stores 2 as
            // the holder's index.
            Phrase.PhraseState phrase = (Phrase.PhraseState) getItem(position-1);

            holder.index = position-1;
            holder.tvName.setText(phrase.name);
        	holder.phraseIn.setText( phrase.in + "%" );
        	holder.phraseIn.setTag(TAG_IN);
        	holder.phraseIn.setOnTouchListener(internalListener);
        	
        	holder.btMelody.setText("M: " + Phrase.BEHAV_NAMES[phrase.melodyBehav] );
        	holder.btMelody.setTag(TAG_MELODY);
        	holder.btMelody.setOnTouchListener(internalListener);
        	// The lag buttons are hidden when the behaviour is BEHAV_COMPOSE.
        	holder.btMelodyLag.setVisibility( phrase.melodyBehav == Phrase.BEHAV_COMPOSE ? View.GONE : View.VISIBLE );
        	holder.btMelodyLag.setText(	"-" + phrase.melodyLag);
        	holder.btMelodyLag.setTag(TAG_MELODY_LAG);
        	holder.btMelodyLag.setOnTouchListener(internalListener);
        	
        	holder.btRithm.setText	(	"R: " + Phrase.BEHAV_NAMES[phrase.rithmBehav]);
            holder.btRithm.setTag(TAG_RITHM); 
            holder.btRithm.setOnTouchListener(internalListener);
            holder.btRithmLag.setVisibility( phrase.rithmBehav == Phrase.BEHAV_COMPOSE ? View.GONE : View.VISIBLE );
            holder.btRithmLag.setText(	"-" + phrase.rithmLag);
            holder.btRithmLag.setTag(TAG_RITHM_LAG);
            holder.btRithmLag.setOnTouchListener(internalListener);
            holder.tvOut.setText( phrase.out + "%" );           
            holder.btOutPlus.setTag(TAG_OUT_UP);
            holder.btOutPlus.setOnTouchListener(internalListener);
            holder.btOutMinus.setTag(TAG_OUT_DN);
            holder.btOutMinus.setOnTouchListener(internalListener);
            holder.btDelete.setTag(TAG_DEL);
            holder.btDelete.setOnTouchListener(internalListener);
            // The background is set on every bind, so a row that is no longer marked turns black
            // again.
            convertView.setBackgroundColor(mark == (position-1) ? 0xFFDD0000 : 0xff000000);
	    }
        return convertView;
    }
    
    
    private View.OnTouchListener internalListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the release of a touch reports a click. Returning false leaves the event to the
			// view's normal handling.
			if(event.getAction() == MotionEvent.ACTION_UP){
				/*для поиска основного View всплываем*/
				View base = (View)v.getParent();
				while ( base.getId() != R.id.item_base && base != null )
					base = (View)base.getParent();
				if ( base != null ) {
					ViewHolder holder = (ViewHolder)base.getTag();
					Integer index = holder.index;
					// This is the TAG_ constant that getView attached to the touched button.
					Integer operation = (Integer)v.getTag();
					if ( externalListener != null )
						externalListener.onClick(index, operation);
				}
			}
			return false;
		}
	};		
	
    public void setList(List<Phrase.PhraseState> states) {
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // affect the rows until setList is called again.
        list = new ArrayList<Phrase.PhraseState>(states);
        notifyDataSetChanged();
    }
    
    public void setExternalListener(ExternalListener l){
    	externalListener = l;
    }
    
    public void setHeaderLayout(int r){
    	header_layout = r;
    }
    
    /**
     * Caches a row's child views, along with the index of the list element currently bound to that
     * row.
     */
    static class ViewHolder {
    	TextView tvName;
        public Button phraseIn;
        public Button btMelody;
        public Button btMelodyLag;
        public Button btRithm;
        public Button btRithmLag;
        public TextView tvOut;
        public Button btOutPlus;
        public Button btOutMinus;
        public ImageButton btDelete;
        int index;
    }
	
}
