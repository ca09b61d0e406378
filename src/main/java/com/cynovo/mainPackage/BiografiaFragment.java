/*
 * Shows the artist biography, which arrives as HTML text. The fragment registers itself in Storage
 * from onAttach and again from onStart, so the download can hand it the text. setBioText keeps the
 * text in a field, so onCreateView can apply text that came before the view existed.
 */
package com.cynovo.mainPackage;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynovo.robotoTextViews.RobotoLightTextView;

/**
 * The biography section: the artist's biography text downloaded by LoadBiografiaAsynch.
 */
public class BiografiaFragment extends Fragment {

    Storage store = Storage.getInstance();
    RobotoLightTextView bioText;
    // Kept when the text arrives before the view exists
    String text;

    public BiografiaFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered before the download ends, so LoadBiografiaAsynch finds it
        store.setBiografiaFragment(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.biografia_fragment, container, false);
        bioText = (RobotoLightTextView) view.findViewById(R.id.bio_text);
        view.findViewById(R.id.bio_tre_lines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openDrawer();
            }
        });
        if (text != null) {
            setBioText(text);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        store.setBiografiaFragment(this);
    }

    @Override
    public void onDetach() {
        // Only clears its own registration, so a newer instance that registered meanwhile stays
        // registered.
        if (store.getBiografiaFragment() == this) {
            store.setBiografiaFragment(null);
        }
        super.onDetach();
    }

    public void setBioText(String text) {
        // Stored even when applied, so a recreated view gets it back from onCreateView.
        this.text = text;
        if (bioText != null) {
            bioText.setText(Html.fromHtml(text));
            // Makes the links in the HTML clickable.
            bioText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }
}
