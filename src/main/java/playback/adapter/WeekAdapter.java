/*
 * Shows the dates of a week as Button rows in a RecyclerView, colouring each by its weekday.
 * Clicks, key presses and focus gains are reported to one OnAdapterItemListener with the row's
 * adapter position. The three listener objects are created once and shared by every row. Each
 * resolves the position through the RecyclerView captured in onAttachedToRecyclerView and stores
 * it in clickedPosition before forwarding. activatePosition and selectPosition mark a row as
 * activated or selected, scrolling to it and retrying after layout when it is not on screen. Both
 * write selectedHolder, which clearActivation later reads.
 */
package playback.adapter;

import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.data.ChalDate;
import com.example.cyplayback.huanqiu.ViewStateUtils;
import com.forcetech.android.videoplayer.AppMain;
import com.linklib.utils.MLog;
import com.xx.playback.R;

import listener.OnAdapterItemListener;

public class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.WeekViewHolder> {
	private static final String TAG = WeekAdapter.class.getSimpleName();	
	
	public static class WeekViewHolder extends RecyclerView.ViewHolder {

		public WeekViewHolder(View itemView) {
			super(itemView);
		}

	}
	
	private SparseArray<ChalDate> dates;
	private int dateCount; 
	private int clickedPosition;
	/**
	 * This stays null until the adapter is attached, and every position lookup and listener does
	 * nothing while it is null.
	 */
	private RecyclerView recyclerView;
	private OnAdapterItemListener itemListener;
	private ClickListener clickListener; //点击事件封装
	private KeyListener keyListener; //按键事件封装
	private FocusListener focusListener;
	public WeekAdapter() {
		clickListener = new ClickListener(this);
		keyListener = new KeyListener(this);
		focusListener = new FocusListener(this);
	}
	
	/**
	 * This empties the previous array itself, not just the reference, so any other holder of that
	 * array sees it cleared.
	 */
	private void clearDates() {
		if (dates != null) {
			dates.clear();
			dates = null;
		}
	}
	@Override
	public int getItemCount() {
		return dateCount;
	}
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		this.recyclerView = recyclerView;
	}

	@Override
	public void onBindViewHolder(WeekViewHolder holder, int position) {
		if (dateCount <= 0) {
			return;
		}

		holder.itemView.setOnClickListener(clickListener);
		holder.itemView.setOnKeyListener(keyListener);
		holder.itemView.setOnFocusChangeListener(focusListener);
		// The cast assumes the root of week_item is a Button; any other root throws
		// ClassCastException here.
		Button btn = (Button)holder.itemView;
		ChalDate chalDate = dates.get(position);
		btn.setText(chalDate.getDate());
		//星期编号：0为星期日，6为星期六
		switch (chalDate.getWeekId()) {
		case 0:
			btn.setBackgroundResource(R.drawable.tv_back_sunday_selector);
			break;
		case 1:
			btn.setBackgroundResource(R.drawable.tv_back_monday_selector);
			break;	
			
		case 2:
			btn.setBackgroundResource(R.drawable.tv_back_tuesday_selector);
			break;
		case 3:
			btn.setBackgroundResource(R.drawable.tv_back_wenesday_seletor);
			break;
		case 4:
			btn.setBackgroundResource(R.drawable.tv_back_thuresday_selector);
			break;
		case 5:
			btn.setBackgroundResource(R.drawable.tv_back_friday_selector);
			break;
		case 6:
			btn.setBackgroundResource(R.drawable.tv_back_saturday_selector);
			break;
		}
		
	}
	/**
	 * This starts at -1 for no selection. The adapter only stores it and never changes row state
	 * from it.
	 */
	private int selectedIndex = -1;
	public ChalDate getDate(int index) {
		return dates != null && index < dateCount ? dates.get(index) : null;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public int getClickedPosition() {
		return clickedPosition;
	}

	public void setClickedPosition(int clickedPosition) {
		this.clickedPosition = clickedPosition;
	}

	private WeekViewHolder selectedHolder;
	/**
	 * selectedHolder is overwritten even when the lookup returns null, so a later clearActivation
	 * only reaches the holder found last.
	 */
	public void activatePosition(final int position) {
		if (recyclerView != null && position >= 0) {
			selectedHolder = (WeekViewHolder)recyclerView.findViewHolderForAdapterPosition(position);
			if (selectedHolder == null) {
				recyclerView.scrollToPosition(position);
				// When no holder is found, the lookup is retried once in a runnable posted to the
				// RecyclerView after calling scrollToPosition. If it is still missing, nothing changes.
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						if (recyclerView != null) {
							selectedHolder = (WeekViewHolder)recyclerView.findViewHolderForAdapterPosition(position);
						}
						if (selectedHolder == null) {
							return;
						}
						selectedHolder.itemView.setActivated(true);
					}
				});
			} else if (selectedHolder != null) {
				selectedHolder.itemView.setActivated(true);
			}  
		}
	}
	
	public void clearActivation() {
		if (selectedHolder != null) {
			selectedHolder.itemView.setActivated(false);
		}
	}
	
	//选中指定位置的项，该项不可见时先滚动到该位置
	public void selectPosition(final int position) {
		MLog.d(TAG, "position " + position);
		if (recyclerView != null && position >= 0) {
			selectedHolder = (WeekViewHolder)recyclerView.findViewHolderForAdapterPosition(position);
			// findViewHolderForAdapterPosition returns null for a row that is not laid out.
			// scrollToPosition only requests a layout, so the lookup is repeated in a runnable
			// posted after it.
			if (selectedHolder == null) {
				recyclerView.scrollToPosition(position);
				recyclerView.post(new Runnable() {
					@Override
					public void run() {
						if (recyclerView != null) {
							selectedHolder = (WeekViewHolder)recyclerView.findViewHolderForAdapterPosition(position);
						}
						if (selectedHolder == null) {
							return;
						}
						selectedHolder.itemView.setSelected(true);
						ViewStateUtils.keepState(selectedHolder.itemView,true);
					}
				});
			} else if (selectedHolder != null) {
				selectedHolder.itemView.setSelected(true);
				 
				ViewStateUtils.keepState(selectedHolder.itemView,true);
			}  
		}
	} 

	@Override
	public WeekViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new WeekViewHolder(LayoutInflater.from(AppMain.getAppCtx()).inflate(R.layout.week_item, parent, false));
	}
	
	public void setDates(SparseArray<ChalDate> dates) {
		// Passing the array already held empties it before its size is read, which leaves
		// dateCount at 0. The RecyclerView is not notified of the new data here.
		clearDates();
		this.dates = dates;
		this.dateCount = this.dates == null ? 0 : this.dates.size();

	}


	private static class KeyListener implements View.OnKeyListener {
		private WeekAdapter adapter;
		public KeyListener(WeekAdapter adapter) {
			this.adapter = adapter;
		}
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if ( adapter != null && adapter.recyclerView != null) {
				// Every action except ACTION_UP is forwarded, so a held key reports each repeated
				// down event.
				if (event.getAction() != KeyEvent.ACTION_UP) {
					// getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view not
					// bound to a position, and that value is stored and forwarded as it is.
					adapter.clickedPosition = adapter.recyclerView.getChildAdapterPosition(v);
					if (adapter.itemListener != null) {
						adapter.itemListener.onItemKey(v, adapter.clickedPosition, keyCode, event);
					}
				}
				
			}
			// Returning false leaves the key unconsumed, so the default handling and focus
			// navigation still run.
			return false;
		}
		
	}
	private static class ClickListener implements View.OnClickListener {
		private WeekAdapter adapter;
		public ClickListener(WeekAdapter adapter) {
			this.adapter = adapter;
		} 
		@Override
	    public void onClick(View v) {
			if (adapter != null && adapter.recyclerView != null) {
				adapter.clickedPosition = adapter.recyclerView.getChildAdapterPosition(v);
				if (adapter.itemListener != null) {
					adapter.itemListener.onItemClick(v, adapter.clickedPosition);
				}
			}
	    }
		
	}
	private static class FocusListener implements View.OnFocusChangeListener {
		private WeekAdapter adapter;
		public FocusListener(WeekAdapter adapter) {
			this.adapter = adapter;
		} 
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (adapter != null && adapter.recyclerView != null) {
				// Only focus gains are reported, so moving focus between rows updates
				// clickedPosition to the newly focused row.
				if (hasFocus) {
					adapter.clickedPosition = adapter.recyclerView.getChildAdapterPosition(v);
					if (adapter.itemListener != null) {
						adapter.itemListener.onItemSelected(v, adapter.clickedPosition);
					}
				}
			}
		}
	}
	
	public void setOnAdapterItemListener(OnAdapterItemListener listener) {
		this.itemListener = listener;
	}

}
