package com.cyvenex.geo_quest.geofamily.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.c_2;
import androidx.lifecycle.b_2;
import androidx.lifecycle.o_2;

import com.cyvenex.geo_quest.geofamily.R;

/**
 * OK 1つだけのクラス。
 */
public class OkDialogFragment extends c_2 implements androidx.lifecycle.c_2 {

    private final String tag = this.getClass().getSimpleName();

    /**
     * Title and message travel under the keys "JTLTELTG" and "JMSSGASS". q3 reads the same keys,
     * so both places must change together.
     */
    public static OkDialogFragment newInstance(String title, String message) {
        OkDialogFragment fragment = new OkDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putString("JTLTELTG", title);
        bundle.putString("JMSSGASS", message);
        fragment.T2(bundle);

        return fragment;
    }

    @Override
    public void E1(Context context) {
        super.E1(context);

        // Registration is skipped when C0() returns null. i() later calls c(this) on the same
        // C0().a().
        if (C0() != null) {
            C0().a().a(this);
        }
    }

    @Override
    public void i(o_2 source) {
        b_2.a(this, source);
        // This runs only when J0() and C0() are both non-null. Otherwise v3(false) and the c(this)
        // call are skipped.
        if (J0() != null && C0() != null) {
            v3(false);
            C0().a().c(this);
        }
    }

    @Override
    public void H1(Bundle savedInstanceState) {
        super.H1(savedInstanceState);
    }

    @Override
    public Dialog q3(Bundle savedInstanceState) {
        String titleStr=H0().getString("JTLTELTG");
        String messageStr=H0().getString("JMSSGASS");
        androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2(C0()).t(titleStr).h(messageStr)
                .d(false).o(R.string.Button_OK,new DialogInterface.OnClickListener() {
                            // The OK handler is empty, so pressing the button runs no code of this
                            // class.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {}
                        }).n(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                        // Only the release of a back press that was not cancelled is acted on. The
                        // key-down event and all other keys return false and pass through.
                        if(keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && !keyEvent.isCanceled()) {
                            dialogInterface.cancel();
                            return true;
                        }
                        return false;
                    }
                });

        return builder.a();
    }

    @Override
    public void B(o_2 owner) {
        b_2.c(this, owner);
    }

    @Override
    public void J(o_2 owner) {
        b_2.e(this, owner);
    }

    @Override
    public void f(o_2 owner) {
        b_2.d(this, owner);
    }

    @Override
    public void g(o_2 owner) {
        b_2.b(this, owner);
    }

    @Override
    public void n0(o_2 owner) {
        b_2.f(this, owner);
    }

    @Override
    public void M1() {
        super.M1();
    }

}//end OkDialogFragment
