/*
 * Shows a list of recommended apps, each with an icon (or a default icon resource), a name, and
 * either an installed marker or a get label depending on whether the app is installed. Row taps
 * are sent to the OnItemClick callback passed to the constructor, with the row's current adapter
 * position.
 */
package com.dordezo.privatebrowser.app.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dordezo.privatebrowser.R;
import com.dordezo.privatebrowser.app.fragments.WeRecommendFragment;

import java.util.List;

public class WeRecommendRecyclerAdapter extends RecyclerView.Adapter<WeRecommendRecyclerAdapter.WeRecommendViewHolder>{


private List<WeRecommendFragment.WeRecommend> mItems;
private OnItemClick mOnItemClick;

public WeRecommendRecyclerAdapter(List<WeRecommendFragment.WeRecommend> pItems, OnItemClick pOnItemClick) {
        mItems = pItems;
        mOnItemClick = pOnItemClick;
        }

@NonNull
@Override
public WeRecommendViewHolder onCreateViewHolder(@NonNull ViewGroup pViewGroup, int pViewType) {
        // Inflated without a parent, so the root's layout attributes are not turned into layout
        // params at inflation time.
        return new WeRecommendViewHolder(LayoutInflater.from(pViewGroup.getContext()).inflate(R.layout.item_we_recommend, null));

        }

@Override
public void onBindViewHolder(@NonNull WeRecommendViewHolder pRecommendViewHolder, int pPosition) {
            WeRecommendFragment.WeRecommend recommend = mItems.get(pPosition);

                // Exactly one of the two views shows. INVISIBLE keeps the space of the hidden one,
                // so the row layout does not shift.
                if(recommend.isInstalled()) {
                    pRecommendViewHolder.installedImageView.setVisibility(View.VISIBLE);
                    pRecommendViewHolder.getTextView.setVisibility(View.INVISIBLE);
        } else {
                    pRecommendViewHolder.installedImageView.setVisibility(View.INVISIBLE);
                    pRecommendViewHolder.getTextView.setVisibility(View.VISIBLE);
        }
                pRecommendViewHolder.appNameTextView.setText(recommend.getAppName());

                // With no loaded drawable, the icon falls back to the entry's default icon
                // resource.
                if(recommend.getIcon() != null) {
                    pRecommendViewHolder.iconImageView.setImageDrawable(recommend.getIcon());
        } else {
                    pRecommendViewHolder.iconImageView.setImageResource(recommend.getDefaultIcon());
        }
        }

@Override
public int getItemCount() {
        // The item list must be non-null.
        return mItems.size();
        }

/**
 * Non-static, so each holder reads the adapter's mOnItemClick.
 */
class WeRecommendViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

    ImageView iconImageView;
    TextView appNameTextView;
    ImageView installedImageView;
    TextView getTextView;


    public WeRecommendViewHolder(@NonNull View itemView) {
        super(itemView);

        iconImageView = itemView.findViewById(R.id.iconImageView);
        appNameTextView = itemView.findViewById(R.id.appNameTextView);
        installedImageView = itemView.findViewById(R.id.installedImageView);
        getTextView = itemView.findViewById(R.id.getTextView);

        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int pos = getAdapterPosition();

        // The NO_POSITION check ignores taps on a row that is being removed or whose position is
        // pending a layout update.
        if (mOnItemClick != null && pos != RecyclerView.NO_POSITION) {
            mOnItemClick.OnClick(pos);
        }
    }
}

public interface OnItemClick {
    void OnClick(int pPosition);
}

}
