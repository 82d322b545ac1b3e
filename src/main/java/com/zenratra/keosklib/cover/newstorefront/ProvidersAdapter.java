/*
 * Binds a list of provider subscriptions to plain TextView rows. The adapter keeps the caller's
 * list by reference, so changes to that list show only after the adapter is notified.
 */
package com.zenratra.keosklib.cover.newstorefront;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductExtsub;

import java.util.List;

// One row per provider with its name; a tap opens the provider's login form.
public class ProvidersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<MagazineProductExtsub> mProviders;
    private final ProvidersActivity mActivity;

    public ProvidersAdapter(List<MagazineProductExtsub> providers, ProvidersActivity activity) {
        mProviders = providers;
        mActivity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView nameTextView = new TextView(parent.getContext());
        nameTextView.setTextSize(18);
        nameTextView.setPadding(0, 24, 0, 24);
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass. The row view is
        // the TextView itself, which onBindViewHolder casts back.
        return new RecyclerView.ViewHolder(nameTextView) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MagazineProductExtsub provider = mProviders.get(position);
        ((TextView) holder.itemView).setText(provider.getGroup_name());
        // The listener is replaced on every bind, so a recycled row always opens the provider now
        // at its position.
        holder.itemView.setOnClickListener(view -> mActivity.showLoginView(provider));
    }

    @Override
    public int getItemCount() {
        return mProviders.size();
    }
}
