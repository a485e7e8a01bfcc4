/*
 * Converts a RadioGroup checked-change event into one that also carries the checked button's index
 * among the group's children, or -1 when the group is null or the id matches no child.
 */
package com.dallador.zlepseme_cesko.util.listener;

import android.widget.RadioGroup;

public abstract class OnCheckedPositionListener implements RadioGroup.OnCheckedChangeListener {

    public abstract void onCheckedChanged(RadioGroup group, int checkedId, int position);

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        onCheckedChanged(group, checkedId, (group != null) ? group.indexOfChild(group.findViewById(checkedId)) : -1);
    }
}
