/*
 * Spinner adapter that shows each IItem's getValue() text, using the platform's simple dropdown
 * row both for the closed spinner and for the open list. It keeps its own reference to the
 * constructor's list and answers getItem and getCount from that list.
 */
package com.BraleDor.sdk_android.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.BraleDor.sdk_android.models.interfaces.IItem;

import java.util.ArrayList;

public class SpinnerAdapter<T extends IItem> extends ArrayAdapter<T> {
    private final ArrayList<T> localDataSet;

    public SpinnerAdapter(Context context, int textResId, ArrayList<T> objects) {
        super(context, textResId, objects);
        localDataSet = objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position, parent);
    }

    @Override
    public T getItem(int position) {
        return localDataSet.get(position);
    }

    @Override
    public int getCount() {
        return localDataSet.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent);
    }

    @NonNull
    private View getCustomView(int position, ViewGroup parent) {
        T item = getItem(position);
        // convertView is not reused; every call inflates a fresh row with the parent's context.
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView textView = view.findViewById(android.R.id.text1);
        // A null item shows as an empty string instead of throwing.
        textView.setText(String.format("%s", (item != null ? item.getValue() : "")));
        return view;
    }
}
