/*
 * Supplies programme-guide rows from a SparseArray looked up by position, each showing a start-end
 * time range and a name with an icon. The entry set by setPlayingEpg gets a play icon and a
 * formatted prompt, but only while the linked ChalAdapter reports it is still at its start
 * chapter. Every other row gets the plain text and the replay icon. setCurrentIndex drives
 * getNextEpg, while selectedIndex is only stored for callers.
 */
package playback.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.data.EpgObj;
import com.forcetech.android.videoplayer.AppMain;
import com.xx.playback.R;

public class EpgAdapter extends BaseAdapter {
	private static final String TAG = EpgAdapter.class.getSimpleName();	
	private LayoutInflater inflater; 
	//当前播放的回看epg
	private EpgObj playingEpg;
	//当前章节（播放界面）
	private ChalAdapter chalAdapter;
	/**
	 * Every getView call reuses this builder and clears it first, so no new builder is made per
	 * row.
	 */
	private StringBuilder textBuilder;
	
	public EpgAdapter() {
		 inflater = LayoutInflater.from(AppMain.getAppCtx());
		 textBuilder = new StringBuilder();
	}
	
	private int epgCount;
	private SparseArray<EpgObj> epgs;
	private int currentIndex;
	private int selectedIndex;

	/**
	 * 获取epg的临近下一个
	 */
	public EpgObj getNextEpg() {
		// The index is clamped to the last entry. With 5 entries and currentIndex 4, nextIndex 5
		// becomes 4, so the last entry is returned again. With no entries it becomes -1, and since
		// the array holds no keys, null is returned.
		int nextIndex = currentIndex + 1;
		if (nextIndex >= epgCount) {
			nextIndex = epgCount - 1;
		}
		return epgs != null ? epgs.get(nextIndex) : null;
	}
	
	public void setEpgs(SparseArray<EpgObj> epgs) {
		this.epgs = epgs;
		this.epgCount = this.epgs == null ? 0 : this.epgs.size();
		notifyDataSetChanged();
	}
	
	public static class ViewHolder {  
        public TextView titleView;   
        public ImageView imageView;  
    }  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {  
            convertView = inflater.inflate(R.layout.epgitem, null);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.epgitem);
            holder.imageView = convertView.findViewById(R.id.epgImg);
            convertView.setTag(holder);  
        } else {        
           holder = (ViewHolder) convertView.getTag();   
        } 
        EpgObj epgObj = epgs.get(position);
        textBuilder.setLength(0);
        textBuilder.append(epgObj.getShowPlayTime()).append("-")
        .append(epgObj.getShowEndTime()).append(" ").append(epgObj.getShowName());
        // Both branches set the image and the text because rows are recycled. Without the
        // fallback, a reused row could keep the play icon and prompt of an earlier item.
        boolean changed = false;//标识是否改变界面的图片和文字
        //在当前正在播放的回看项中，其他的章节不作处理
        if (chalAdapter != null && chalAdapter.isAtStartPosition() && playingEpg != null && playingEpg.equals(epgObj)) {
        	holder.imageView.setImageResource(R.drawable.onplay);
        	holder.titleView.setText(AppMain.getAppRes().getString(R.string.click_again_fullscreen, textBuilder.toString()));
        	changed = true;
        }
        if (!changed) {
        	holder.titleView.setText(textBuilder);
            holder.imageView.setImageResource(R.drawable.huikan);  
        }
		return convertView;
	}
	
	@Override
	public int getCount() {
		return epgCount; 
	}

	@Override
	public Object getItem(int position) {
		return epgs != null && position < epgCount ? epgs.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setCurrentIndex(int currentEpgIndex) {
		this.currentIndex = currentEpgIndex;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	//当前的章节
	public void setChalAdapter(ChalAdapter chalAdapter) {
		this.chalAdapter = chalAdapter;
	}

	public EpgObj getPlayingEpg() {
		return playingEpg;
	}

	public void setPlayingEpg(EpgObj playingEpg) {
		this.playingEpg = playingEpg;
	}  

}
