/*
 * Supplies chapter rows to an AdapterView from a SparseArray looked up by position, inflating and
 * reusing rows through a ViewHolder. setChals replaces the data and caches its size as the row
 * count. select then records one position as both the start and the current chapter, and
 * EpgAdapter reads isAtStartPosition to decide whether to mark its playing item.
 */
package playback.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.data.Chal;
import com.xx.playback.R;

public class ChalAdapter extends BaseAdapter {
	private SparseArray<Chal> chals;
	private int chalCount;
	private int startPosition; //选择的章节
	private Chal startChal;
	//当前章节
	private Chal currentChal;
	//当前章节位置
	private int currentPosition;

	public void select(int selectPosition) {
		currentPosition = startPosition = selectPosition;
		// getItem returns null when no chapters are set or the index is at or past the count, so
		// calling select before setChals leaves both chapters null.
		currentChal = startChal = (Chal)getItem(selectPosition); //设置启动相关位置
	}

	public void setChals(SparseArray<Chal> chals) {
		this.chals = chals;
		// The cached count is 0 for a null array, so the AdapterView never asks getView to read
		// from a null chals.
		chalCount = this.chals == null ? 0 : this.chals.size();
		notifyDataSetChanged();
	}


	static class ViewHolder {
		public TextView orderView;
		public TextView nameView;
    }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
    	if ( convertView == null) {
    		holder = new ViewHolder();
    		convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chalitem, parent, false);
    		holder.orderView = convertView.findViewById(R.id.chalitem_order);
    		holder.nameView = convertView.findViewById(R.id.chalitem);
    		convertView.setTag(holder);

    	} else {
    		holder = (ViewHolder)convertView.getTag();
    	}

    	// SparseArray.get looks up by key, not by index, so the array must hold keys 0 to size-1
    	// for each row to find its chapter.
    	Chal chal = chals.get(position);
    	holder.orderView.setText(chal.getId());
    	holder.nameView.setText(chal.getShowName());
		return convertView;
	}

	public Chal getStartChal() {
		return startChal;
	}

	public Chal getCurrentChal() {
		return currentChal;
	}

	public int getCurrentPosition() {
		return currentPosition;
	}

	public boolean isAtStartPosition() {
		return currentPosition == startPosition;
	}

	@Override
	public int getCount() {
		return chalCount;
	}

	@Override
	public Object getItem(int position) {
		return chals != null && position < chalCount ? chals.get(position) : null;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
