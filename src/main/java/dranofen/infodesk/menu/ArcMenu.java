package dranofen.infodesk.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A menu of item buttons declared as its children in the layout. Child 0 is the hub: a click on it
 * shows or hides the items. A click on an item closes the menu and reports the item's index
 * (0 for the first item after the hub) to the listener. Hidden items stay in the view tree.
 */
public class ArcMenu extends LinearLayout {
    private OnMenuItemClickListener mListener;
    private boolean isExpanded = false;

    public interface OnMenuItemClickListener {
        void onMenuItemClick(int index, View view);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.getChildAt(0).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ArcMenu.this.setExpanded(!ArcMenu.this.isExpanded);
            }
        });
        for(int i = 1; i < this.getChildCount(); ++i) {
            final int index = i - 1;
            this.getChildAt(i).setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ArcMenu.this.setExpanded(false);
                    if(ArcMenu.this.mListener != null) {
                        ArcMenu.this.mListener.onMenuItemClick(index, v);
                    }
                }
            });
        }
        this.setExpanded(false);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.mListener = listener;
    }

    private void setExpanded(boolean expanded) {
        this.isExpanded = expanded;
        for(int i = 1; i < this.getChildCount(); ++i) {
            this.getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
    }
}
