/*
 * Builds a sectioned food ranking list directly into a caller-supplied ViewGroup rather than
 * through a ListView. InflateAdapter clears the container and adds a top header. Then, for each
 * FoodRankSection, it adds a caption row, up to five item rows and, when items are hidden, a
 * footer whose button expands that section. A footer click sets the section's showAll flag and
 * calls InflateAdapter again on the same cached container, so the whole list is rebuilt rather
 * than patched. getDetailItem maps a flat position back to an item using its own layout of
 * caption, items and one trailing slot per section.
 */
package com.meldavel.androidtracker.adapters;

import android.content.Context;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.meldavel.androidtracker.R;
import com.meldavel.androidtracker.extensions.SpApplication;
import com.meldavel.androidtracker.models.FoodRankItem;
import com.meldavel.androidtracker.models.FoodRankSection;

import java.util.ArrayList;

public class FoodRankListAdapter extends ArrayAdapter<FoodRankSection> {
    private final static String TAG = FoodRankListAdapter.class.getSimpleName();

    SpApplication appState;
    /**
     * Captured on the first InflateAdapter call and reused by every later rebuild, including the
     * one started from a footer click.
     */
    private ViewGroup vgParent = null;

    private final Context context;
    private ArrayList<FoodRankSection> sectionList;

    public FoodRankListAdapter(Context context, int textViewResourceId, ArrayList<FoodRankSection> sectionList) {
        super(context, textViewResourceId, sectionList);
        this.context = context;
        this.sectionList = sectionList;

        // The context must be an AppCompatActivity whose application object is an SpApplication,
        // otherwise one of these casts throws ClassCastException.
        appState = ((SpApplication)getActivity().getApplicationContext());
    }


    /**
     * Walks the sections, treating each as its items plus two slots: a caption at 0 and a trailing
     * slot at size+1. Example with sections of 3 items: size is 5, so position 2 gives item index
     * 1, position 4 gives null, and position 6 becomes 1 in the next section and gives its item 0.
     * Captions, trailing slots and positions past the end all return null.
     */
    public Object getDetailItem(int position) {
        Object o = null;
        for(FoodRankSection frs : sectionList) {
            if(position == 0) {
                break;
            }
            int size = frs.arrList.size() + 2;
            if(position == (size - 1)) {
                break;
            }
            if(position < size) {
                o = frs.arrList.get(position - 1);
                break;
            }
            position -= size;
        }
        return o;
    }

    public void InflateAdapter(ViewGroup vgParentIn) {
        // Only the first container passed in is kept; later calls rebuild into it whatever
        // argument they pass.
        if(vgParent == null) {
            vgParent = vgParentIn;
        }
        // Clearing first stops a rebuild from appending a second copy of every row.
        vgParent.removeAllViews();

        vgParent.addView(getTopHeaderView(vgParent));

        int posCnt = 0;
        int sectionCnt = 0;
        for(FoodRankSection frs : sectionList) {
            View headView = getHeaderView(frs.caption, posCnt, null, vgParent);
            frs.setView(headView);
            vgParent.addView(headView);
            posCnt++;
            for(int idx = 0; idx < frs.arrList.size(); idx++) {
                FoodRankItem fri = frs.arrList.get(idx);
                View nRow = getCustomView(posCnt, null, vgParent, fri, frs.sectionNum);
                vgParent.addView(nRow);
                posCnt++;

                // When showAll is false, the loop stops right after adding the item at index 4, so
                // at most five rows show.
                if(!frs.showAll) {
                    if(idx >= 4) {
                        break;
                    }
                }
            }
            if(!frs.showAll) {
                // A footer appears only when something is hidden, that is, when a collapsed
                // section has six or more items.
                if(frs.arrList.size() > 5) {
                    // sectionCnt is this section's index in sectionList, and the footer button
                    // carries it as its tag.
                    View footerView = getFooterView(posCnt, null, vgParent, sectionCnt);
                    vgParent.addView(footerView);
                    posCnt++;
                }
            }
            sectionCnt++;
        }
    }


    protected View getCustomView(int position, View convertView, ViewGroup parent, Object obj, int sectionNum) {
        FoodRankItem item = (FoodRankItem)obj;

        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.foodrankitem, parent, false);
        }

        TextView tvDescription = (TextView) row.findViewById(R.id.tvDescription);
        tvDescription.setText(item.description);

        TextView tvItemValue = (TextView) row.findViewById(R.id.tvItemValue);

        // sectionNum picks the nutrient: 1 calories, 2 carbohydrates, 3 fat, 4 protein. Any other
        // number leaves tvItemValue as inflated. Concatenating with an empty string turns the
        // number into text.
        if(sectionNum == 1) {
            tvItemValue.setText("" + item.calories);
        }
        else if(sectionNum == 2) {
            tvItemValue.setText("" + item.carbohydrates);
        }
        else if(sectionNum == 3) {
            tvItemValue.setText("" + item.fat);
        }
        else if(sectionNum == 4) {
            tvItemValue.setText("" + item.protein);
        }

        return row;
    }



    protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.foodranksection, parent, false);
        }

        TextView tvFoodRankSectionTitle = (TextView) row.findViewById(R.id.tvFoodRankSectionTitle);
        tvFoodRankSectionTitle.setText(caption);

        return row;
    }


    protected View getFooterView(int index, View convertView, ViewGroup parent, int sectionCnt) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.foodrankfooter, parent, false);
        }

        Button btnViewAll = (Button)row.findViewById(R.id.btnViewAll);
        btnViewAll.setOnClickListener(btnViewAll_OnClickListener);
        btnViewAll.setTag(sectionCnt);

        return row;
    }


    public View getTopHeaderView(ViewGroup parent) {
        // Inflated with no parent, so the root's layout attributes are not resolved against the
        // container it is later added to.
        View headerView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.foodrankheader, null, false);
        return headerView;
    }


    private View.OnClickListener btnViewAll_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unboxes the Integer set in getFooterView back to a sectionList index before the
            // rebuild.
            int sectionIdx = (int)v.getTag();
            FoodRankSection frs = sectionList.get(sectionIdx);
            frs.showAll = true;
            InflateAdapter(vgParent);
        }
    };


    public AppCompatActivity getActivity() {
        return (AppCompatActivity)context;
    }
}
