/*
 * Copies six text fields of a StringValuesBean onto the landscape login screen's views. The
 * constructor gets all 14 view slots from one pass over the inflated tree, passes the named views
 * to the superclass, clears their tags and calls invalidateAll, so the first pass writes every
 * text. setStringBean sets dirty bit 0x1 and invalidateAll sets 0x2, and each requests a rebind.
 * executeBindings takes and clears the flags under the instance lock, then writes all six texts
 * when either bit is set. The dirty flags are the only state shared between these calls, and every
 * access to them synchronizes on the instance.
 */
package com.caltanix.sdk.account.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.caltanix.sdk.account.BR;
import com.caltanix.sdk.account.R;
import com.caltanix.sdk.db.bean.StringValuesBean;

public class DdAccountMainLoginBindingLandImpl extends DdAccountMainLoginBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // Views with an id but no bound text are found by id and given slots 7 to 13. Slot 0 is
        // the root and slots 1 to 6 are the six text views, which the constructor reads from the
        // same array.
        sViewsWithIds.put(R.id.fp__logo, 7);
        sViewsWithIds.put(R.id.fp__text, 8);
        sViewsWithIds.put(R.id.fp__account_login_large_ly, 9);
        sViewsWithIds.put(R.id.fp__account_login_small_ly, 10);
        sViewsWithIds.put(R.id.email_layout, 11);
        sViewsWithIds.put(R.id.policy_layout, 12);
        sViewsWithIds.put(R.id.policy_info, 13);
    }

    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView4;

    public DdAccountMainLoginBindingLandImpl(DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size of 14 covers slots 0 to 13; a size below 14 would leave no room for the
        // policy_info slot.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    private DdAccountMainLoginBindingLandImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts must follow the superclass's parameter order. For example, slot 1 is the
        // button that gets the quick play text and slot 11 is the email layout.
        super(bindingComponent, root, 0
                , (android.widget.Button) bindings[1]
                , (android.widget.LinearLayout) bindings[11]
                , (android.widget.TextView) bindings[3]
                , (android.widget.LinearLayout) bindings[9]
                , (android.widget.LinearLayout) bindings[10]
                , (android.widget.TextView) bindings[5]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[6]
                , (android.view.View) bindings[7]
                , (android.view.View) bindings[8]
                , (android.widget.TextView) bindings[13]
                , (android.widget.LinearLayout) bindings[12]
        );
        // Each view taken from a bound slot has its tag reset to null. The two views stored in
        // this class get the same treatment just below.
        this.ddAccountExpressLoginButton.setTag(null);
        this.fpAccountEmailLoginClickable.setTag(null);
        this.fpAccountRegisterClickable.setTag(null);
        this.fpAccountSocialPlayWith.setTag(null);
        this.fpAccountWithEmal.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        // The root tag is set first, then invalidateAll marks the binding dirty. This makes the
        // first pass write every text even if no bean was ever set, in which case each text is
        // null.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // This assigns rather than ORs. Dropping a pending 0x1 loses nothing, because 0x2
            // alone passes the 0x3 test in executeBindings.
            mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any nonzero bit means a pass is due. The field starts at all ones, so this reports
            // true even before the constructor's invalidateAll runs.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only the stringBean id is accepted; any other id returns false. A value that is not a
        // StringValuesBean fails with a ClassCastException on the cast.
        if (BR.stringBean == variableId) {
            setStringBean((com.caltanix.sdk.db.bean.StringValuesBean) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setStringBean(@Nullable StringValuesBean StringBean) {
        // The field is written before the flag. A null bean is allowed and clears all six texts on
        // the next pass.
        this.mStringBean = StringBean;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.stringBean);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // This binding observes no fields, so every change callback returns false.
        switch (localFieldId) {
            default:
                return false;
        }
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The flags are copied and cleared under the lock. A setter call made during this pass
            // sets fresh bits for the next pass, so its change is not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String stringBeanFpAccountOr = null;
        java.lang.String stringBeanFpAccountMainloginWithEmail = null;
        com.caltanix.sdk.db.bean.StringValuesBean stringBean = mStringBean;
        java.lang.String stringBeanFpAccountRegister = null;
        java.lang.String stringBeanCgAccountMainloginOrSignInWith = null;
        java.lang.String stringBeanFpAccountLogin = null;
        java.lang.String stringBeanFpAccountMainloginQuickPlay = null;

        // The mask covers both bits. For example, flags of 0x2 with a null bean skip the reads, so
        // all six locals stay null.
        if ((dirtyFlags & 0x3L) != 0) {

            if (stringBean != null) {
                // read stringBean.fp__account_or
                stringBeanFpAccountOr = stringBean.fp__account_or;
                // read stringBean.fp__account_mainlogin_with_email
                stringBeanFpAccountMainloginWithEmail = stringBean.fp__account_mainlogin_with_email;
                // read stringBean.fp__account_register
                stringBeanFpAccountRegister = stringBean.fp__account_register;
                // read stringBean.cg__account_mainlogin_or_sign_in_with
                stringBeanCgAccountMainloginOrSignInWith = stringBean.cg__account_mainlogin_or_sign_in_with;
                // read stringBean.fp__account_login
                stringBeanFpAccountLogin = stringBean.fp__account_login;
                // read stringBean.fp__account_mainlogin_quick_play
                stringBeanFpAccountMainloginQuickPlay = stringBean.fp__account_mainlogin_quick_play;
            }
        }
        // The texts are written whenever either bit is set, including null values, which replace
        // any earlier text.
        if ((dirtyFlags & 0x3L) != 0) {

            TextViewBindingAdapter.setText(this.ddAccountExpressLoginButton, stringBeanFpAccountMainloginQuickPlay);
            TextViewBindingAdapter.setText(this.fpAccountEmailLoginClickable, stringBeanFpAccountLogin);
            TextViewBindingAdapter.setText(this.fpAccountRegisterClickable, stringBeanFpAccountRegister);
            TextViewBindingAdapter.setText(this.fpAccountSocialPlayWith, stringBeanCgAccountMainloginOrSignInWith);
            TextViewBindingAdapter.setText(this.fpAccountWithEmal, stringBeanFpAccountMainloginWithEmail);
            // mboundView4 is held by this class rather than the superclass, and it gets the same
            // setter.
            TextViewBindingAdapter.setText(this.mboundView4, stringBeanFpAccountOr);
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
}
