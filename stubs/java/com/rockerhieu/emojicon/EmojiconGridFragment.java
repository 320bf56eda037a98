/*
 * Always lists the 80 code points U+1F600 to U+1F64F and ignores any arguments, whereas the
 * library's grid shows the set of emoji it is given for its category.
 */
package com.rockerhieu.emojicon;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.rockerhieu.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the emojicon library's EmojiconGridFragment, written for this project: a grid of
 * the emoticon emoji (U+1F600 to U+1F64F); a click hands the emoji to the activity, when it is an
 * OnEmojiconClickedListener.
 */
public class EmojiconGridFragment extends Fragment implements AdapterView.OnItemClickListener {

    public interface OnEmojiconClickedListener {

        void onEmojiconClicked(Emojicon emojicon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<Emojicon> emojicons = new ArrayList<Emojicon>();
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            emojicons.add(Emojicon.fromCodePoint(codePoint));
        }
        GridView grid = new GridView(getActivity());
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                getResources().getDisplayMetrics()));
        grid.setAdapter(new ArrayAdapter<Emojicon>(getActivity(), 0, emojicons) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = convertView != null ? (TextView) convertView : new TextView(getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                cell.setText(getItem(position).getEmoji());
                return cell;
            }
        });
        grid.setOnItemClickListener(this);
        return grid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Activity activity = getActivity();
        if (activity instanceof OnEmojiconClickedListener) {
            ((OnEmojiconClickedListener) activity).onEmojiconClicked((Emojicon) parent.getItemAtPosition(position));
        }
    }
}
