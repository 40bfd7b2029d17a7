/*
 * Feeds the onboarding pager from two parallel arrays, so position i shows IMAGES[i] with
 * TEXTS[i]. The page count is taken from IMAGES alone, so both arrays must keep the same length
 * and order. Each page is inflated from one layout. PageHolder looks up its two views once, and
 * onBindViewHolder refills them on every bind.
 */
package com.privolor.keyboard.theme.supercolor.introviewpager;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.privolor.keyboard.theme.supercolor.R;

/**
 * The three onboarding pages: a picture and a line of text each. The page titles are the host's.
 */
public class IntroViewPagerAdapter extends RecyclerView.Adapter<IntroViewPagerAdapter.PageHolder> {
    /**
     * Index-aligned with TEXTS: a page added to one array must be added to the other at the same
     * index.
     */
    private static final int[] IMAGES = {R.drawable.intro_page_1, R.drawable.intro_page_2, R.drawable.intro_page_3};
    private static final int[] TEXTS = {R.string.onboarding_page_1_text, R.string.onboarding_page_2_text,
            R.string.onboarding_page_3_text};

    private final LayoutInflater inflater;

    public IntroViewPagerAdapter(Activity activity) {
        inflater = LayoutInflater.from(activity);
    }

    @NonNull
    @Override
    public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself. Passing the
        // parent still lets the layout's params be applied.
        return new PageHolder(inflater.inflate(R.layout.item_intro_page, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PageHolder holder, int position) {
        holder.image.setImageResource(IMAGES[position]);
        holder.text.setText(TEXTS[position]);
    }

    @Override
    public int getItemCount() {
        return IMAGES.length;
    }

    static class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView text;

        PageHolder(View view) {
            super(view);
            image = view.findViewById(R.id.intro_page_image);
            text = view.findViewById(R.id.intro_page_text);
        }
    }
}
