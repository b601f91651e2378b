/*
 * Click listener that stores a TramosActivity, seven EditText fields, a Tramo, a String and an int
 * when it is built. On each click it passes all of them, plus the clicked View, to a static method
 * of TramosActivity.
 */
package com.drasator.cmregularidad;

import android.view.View;
import android.widget.EditText;

public final class TramosActivity$$ExternalSyntheticLambda25 implements View.OnClickListener {
    public final /* synthetic */ TramosActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ Tramo f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ String f$9;
    public final /* synthetic */ int f$10;

    public /* synthetic */ TramosActivity$$ExternalSyntheticLambda25(TramosActivity tramosActivity, EditText editText, EditText editText2, Tramo tramo, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, String str, int i) {
        this.f$0 = tramosActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = tramo;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = editText6;
        this.f$8 = editText7;
        this.f$9 = str;
        this.f$10 = i;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The arguments are passed in the same order the constructor received them, so the target
        // method's parameters must follow that order.
        TramosActivity.$r8$lambda$oqmff_cTpSvUUxQmYej3RvLhaGw(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
