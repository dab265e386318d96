/*
 * Binds a list of ManContext entries to list rows, one row per entry. Each row shows the role and
 * name of the Man found in the common manPool under that entry's manId, with mute, edit, fire,
 * mutate and volume controls. Each control carries an operation code in its view tag. Touch and
 * slider listeners shared by all rows climb from the control to the row ancestor with id
 * item_base, read the ViewHolder from its tag, and pass the row's ManContext with that code to the
 * ExternalListener. Call setList to supply data and setExternalListener to receive actions; the
 * Activity given must be a Main.
 */
package com.evvalor.OMI.Editors;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvalor.Enums;
import com.evvalor.OMI.App;
import com.evvalor.OMI.Main;
import com.evvalor.OMI.Orch.Man;
import com.evvalor.OMI.Orch.ManContext;
import com.evvalor.OMI.R;
import com.evvalor.tools.PoolItem;
import com.evvalor.tools.Utils;
import com.evvalor.views.OSlider;

import java.util.ArrayList;
import java.util.List;

public class BandmanAdapter extends BaseAdapter {
    /**
     * Operation codes stored as view tags and handed back through ExternalListener; MUTE is 10 and
     * the others run from 11 to 14.
     */
    public static final int EDIT = 11;
    public static final int FIRE = 12;
    public static final int MUTATE = 13;
    public static final int VOLUME = 14;
    public static final int MUTE = 10;

    private Activity mContext;
    private List<ManContext> list;
    private LayoutInflater mLayoutInflater;
    private int item_layout;
    /**
     * Being true, it makes getView ignore convertView and inflate a new row each time, so every
     * row gets a fresh ViewHolder whose item stays null until bound.
     */
    private static boolean NOCACHE = true;

    public BandmanAdapter(Activity context, int lay) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        item_layout = lay;
        // Created once here and shared by every row's volume slider; it forwards a change only
        // when the row has a ManContext and an ExternalListener is set.
        sliderListener = new OSlider.OSliderOnChangeListener() {
            @Override
            public void OnChange(OSlider v, int val) {
                View base = (View) v.getParent();
                // Walks up from the slider through nested layouts to the row root identified by
                // item_base; if no such ancestor exists, the change is dropped.
                while (base != null && base.getId() != R.id.item_base) {
                    base = (View) base.getParent();
                }
                if (base != null) {
                    ViewHolder holder = (ViewHolder) base.getTag();
                    ManContext man_context = holder.item;
                    // Read from the slider tag, which getView sets to VOLUME only when the Man is
                    // fully loaded, the only case in which this listener is attached.
                    Integer operation = (Integer) v.getTag();
                    if (man_context != null && externalListener != null) {
                        externalListener.onSlide(man_context, operation, val);
                    }
                }
            }
        };
    }

    @Override
    public int getCount() {
        // A list that was never set counts as empty, so the view shows no rows before setList.
        return (list == null) ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // NOCACHE is true, so this branch never runs and each call inflates a new row.
        if (convertView != null && !NOCACHE) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(item_layout, null);
            holder = new ViewHolder();
            holder.tvRole = convertView.findViewById(R.id.bandman_role);
            holder.tvName = convertView.findViewById(R.id.bandman_name);
            holder.btMute = convertView.findViewById(R.id.bandman_mute);
            holder.btMuteGlow = convertView.findViewById(R.id.bandman_mute_glow);
            holder.btEdit = convertView.findViewById(R.id.bandman_edit);
            holder.btFire = convertView.findViewById(R.id.bandman_fire);
            holder.btMutate = convertView.findViewById(R.id.bandman_mutate);
            holder.btVolume = convertView.findViewById(R.id.bandman_volume);
            // While the slider is dragged, the Main activity's pager is disabled so horizontal
            // moves change the volume instead of switching pages, and it is re-enabled when
            // dragging stops; this cast requires the adapter's Activity to be a Main.
            holder.btVolume.setStateListener(new OSlider.OSliderStateListener() {
                @Override
                public void startMoving(OSlider v) {
                    ((Main) mContext).disablePager();
                }

                @Override
                public void stopMoving(OSlider v) {
                    ((Main) mContext).enablePager();
                }
            });
            // Sets the digit text size to 11 dp, converted to pixels for this device.
            holder.btVolume.setDigitsFont(Utils.dp2px(mContext, 11));
            convertView.setTag(holder);
        }
        ManContext man_context = (ManContext) getItem(position);
        if (man_context == null) {
            // Shows a marker with the position; holder.item stays null, so the row's controls send
            // nothing.
            holder.tvName.setText(position + ":....NULLLLL....");
        } else {
            holder.item = man_context;
            // Looks up the Man by manId in the shared pool; a missing Man is shown as NULL with
            // only the fire button wired.
            Man man = App.getCommon().manPool.get(man_context.manId);
            if (man == null) {
                holder.tvRole.setText("NULL");
                holder.tvName.setText(" null... id=" + man_context.manId);
                holder.btFire.setTag(FIRE);
                holder.btFire.setOnTouchListener(internalListener);
            } else {
                // Any loaded state other than LOAD_COMPLETE gets a status suffix: LOAD_LOADING,
                // LOAD_LOADED and LOAD_LOADING_DATA have text, others none. Only mute and fire are
                // wired, and the volume slider is greyed.
                if (man.loaded != PoolItem.LOAD_COMPLETE) {
                    String status = "";
                    if (man.loaded == PoolItem.LOAD_LOADING) {
                        status = " Loading...";
                    }
                    if (man.loaded == PoolItem.LOAD_LOADED) {
                        status = " Wait for data...";
                    }
                    if (man.loaded == PoolItem.LOAD_LOADING_DATA) {
                        status = " Loading Data...";
                    }
                    holder.tvRole.setText(Enums.RoleNames[man.role] + " ");
                    holder.tvName.setText(man.name + status);
                    holder.btMute.setTag(MUTE);
                    holder.btMute.setOnTouchListener(internalListener);
                    holder.btFire.setTag(FIRE);
                    holder.btFire.setOnTouchListener(internalListener);
                    holder.btVolume.setBackgroundColor(Color.DKGRAY);
                } else {
                    // Volume is scaled by 100 and truncated for the slider, so 0.75 becomes 75.
                    holder.btVolume.setValue((int) (man_context.volume * 100), mContext);
                    // The glow is shown while the Man is not muted and hidden while it is muted.
                    holder.btMuteGlow.setVisibility(man_context.mute ? View.GONE : View.VISIBLE);
                    holder.tvRole.setText(Enums.RoleNames[man.role]);
                    holder.tvName.setText(man.name);
                    holder.btMute.setTag(MUTE);
                    holder.btEdit.setTag(EDIT);
                    holder.btFire.setTag(FIRE);
                    holder.btMutate.setTag(MUTATE);
                    holder.btVolume.setTag(VOLUME);

                    holder.btMute.setOnTouchListener(internalListener);
                    holder.btEdit.setOnTouchListener(internalListener);
                    holder.btFire.setOnTouchListener(internalListener);
                    holder.btMutate.setOnTouchListener(internalListener);
                    // The slider is connected only here, so volume changes reach onSlide only for
                    // fully loaded men.
                    holder.btVolume.setOnchangeListener(sliderListener);
                }
            }
        }
        return convertView;
    }

    public void setList(List<ManContext> l) {
        // Copies the given list, so later changes to the caller's list are not seen until setList
        // is called again; the view then redraws.
        list = new ArrayList<>(l);
        notifyDataSetChanged();
    }

    private ExternalListener externalListener = null;

    /**
     * Implemented by the owner to receive row actions: onClick gets the touched button's code
     * (MUTE, EDIT, FIRE or MUTATE), and onSlide gets VOLUME with the new slider value.
     */
    public interface ExternalListener {
        void onClick(ManContext man_context, int operation);

        void onSlide(ManContext man_context, int operation, int value);
    }


    public void setExternalListener(ExternalListener l) {
        externalListener = l;
    }

    private OSlider.OSliderOnChangeListener sliderListener;

    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener internalListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                View base = (View) v.getParent();
                while (base != null && base.getId() != R.id.item_base) {
                    base = (View) base.getParent();
                }
                if (base != null) {
                    ViewHolder holder = (ViewHolder) base.getTag();
                    ManContext man_context = holder.item;
                    Integer operation = (Integer) v.getTag();
                    if (man_context != null && externalListener != null) {
                        externalListener.onClick(man_context, operation);
                    }
                }
            }
            return false;
        }
    };

    /**
     * Holds the row's views and, in item, the ManContext bound by getView, which both listeners
     * read back from the row root's tag.
     */
    static class ViewHolder {
        TextView tvRole;
        TextView tvName;
        Button btEdit;
        Button btEditMelody;
        Button btEditRithm;
        ImageButton btFire;
        Button btMutate;
        ImageView btMute;
        ImageView btMuteGlow;
        OSlider btVolume;
        ManContext item;
    }

}
