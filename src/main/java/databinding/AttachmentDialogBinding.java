/*
 * Gives the attachment sheet's buttons, recent-media title and list as fields, looked up once by
 * id from the root in the constructor. inflate goes through DataBindingUtil, so the binding object
 * comes from the data binding mapper for that layout. The overrides make every binding pass a
 * no-op.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import resources.IdRes;
import resources.LayoutRes;

/** The attachment sheet: camera, gallery, file and recent media. */
public class AttachmentDialogBinding extends ViewDataBinding {
    public final android.widget.Button cameraButton;
    public final android.widget.Button galleryButton;
    public final android.widget.Button fileButton;
    public final android.widget.TextView recentTitle;
    public final androidx.recyclerview.widget.RecyclerView recentRecycler;
    public final android.widget.Button sendButton;

    public AttachmentDialogBinding(Object bindingComponent, View root) {
        super(bindingComponent, root, 0);
        cameraButton = root.findViewById(IdRes.camera_button);
        galleryButton = root.findViewById(IdRes.gallery_button);
        fileButton = root.findViewById(IdRes.file_button);
        recentTitle = root.findViewById(IdRes.recent_title);
        recentRecycler = root.findViewById(IdRes.recent_recycler);
        sendButton = root.findViewById(IdRes.send_button);
    }

    /**
     * The generic result is cast to this class by type inference, so this works only if
     * DataBindingUtil creates an AttachmentDialogBinding for this layout. DataBindingUtil also
     * handles the attach flag itself.
     */
    public static AttachmentDialogBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return DataBindingUtil.inflate(inflater, LayoutRes.dialog_choose_attachment, parent, attachToParent);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Rejects every variable id, because this class handles none.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
