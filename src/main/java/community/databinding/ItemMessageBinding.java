/*
 * A hand-written data binding class for the message row layout. The constructor looks up every
 * view by id once, and inflate asks DataBindingUtil for the binding of LayoutRes.item_message. It
 * has no variables or observed fields, so the binding calls do nothing and callers set the views
 * directly.
 */
package community.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** A message: avatar, sender, time, text, files and reactions. */
public class ItemMessageBinding extends ViewDataBinding {
    public final androidx.appcompat.widget.AppCompatImageView imgAvatar;
    public final androidx.appcompat.widget.AppCompatTextView txtAvatarInitials;
    public final android.widget.TextView txtName;
    public final android.widget.TextView txtTime;
    public final android.widget.TextView txtMessage;
    public final androidx.recyclerview.widget.RecyclerView rvAssets;
    public final com.community.utils.FlowLayout flowReactions;
    public final android.widget.TextView txtExtraInfo;
    public final android.widget.TextView txtExtraStatus;
    public final android.widget.TextView txtExtraAction;

    public ItemMessageBinding(Object bindingComponent, View root) {
        // Zero observed fields, which matches onFieldChange always returning false.
        super(bindingComponent, root, 0);
        // findViewById returns null for an id the inflated layout lacks, so any of these final
        // fields is null when its view is missing.
        imgAvatar = root.findViewById(IdRes.img_avatar);
        txtAvatarInitials = root.findViewById(IdRes.txt_avatar_initials);
        txtName = root.findViewById(IdRes.txt_name);
        txtTime = root.findViewById(IdRes.txt_time);
        txtMessage = root.findViewById(IdRes.txt_message);
        rvAssets = root.findViewById(IdRes.rv_assets);
        flowReactions = root.findViewById(IdRes.flow_reactions);
        txtExtraInfo = root.findViewById(IdRes.txt_extra_info);
        txtExtraStatus = root.findViewById(IdRes.txt_extra_status);
        txtExtraAction = root.findViewById(IdRes.txt_extra_action);
    }

    public static ItemMessageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, LayoutRes.item_message, parent, attachToParent);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        // Only schedules a rebind, which then runs the empty executeBindings.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Returns false for every id, which tells the caller this binding has no such variable.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
