/*
 * Implementers receive each event with the view that raised it, and onItemKey adds the key code
 * and the full KeyEvent.
 */
package listener;

import android.view.KeyEvent;
import android.view.View;

/** Click, key and focus events of an adapter's item views, with the item position. */
public interface OnAdapterItemListener {
    void onItemClick(View v, int position);

    void onItemKey(View v, int position, int keyCode, KeyEvent event);

    void onItemSelected(View v, int position);
}
