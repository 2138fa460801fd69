package com.velleno.lorax.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velleno.lorax.R;
import com.velleno.lorax.activity.MainActivity;

/**
 * The left menu: one row per page of MainActivity.TAGS, in the same order.
 */
public class MenuFragment extends Fragment {

	private ListView lvMenu;
	/**
	 * The page the menu shows as chosen; the device page at start.
	 */
	private int selected = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		lvMenu = new ListView(getActivity());
		lvMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvMenu.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.menu_items)));
		lvMenu.setItemChecked(selected, true);
		lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		return lvMenu;
	}

	private void selectItem(int position) {
		selected = position;
		if (lvMenu != null) {
			lvMenu.setItemChecked(position, true);
		}
		((MainActivity) getActivity()).switchItem(position);
	}

	public int getSelected() {
		return selected;
	}

	public void jump2DeviceFragmentItem() {
		selectItem(1);
	}

	public void jump2PlayItem() {
		selectItem(2);
	}
}
