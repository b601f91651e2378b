/*
 * Click listener that keeps a TramosActivity, a Motor and three arrays. On each click it forwards
 * them with the clicked View to a static method of TramosActivity.
 */
package com.drasator.cmregularidad;

import android.view.View;

public final class TramosActivity$$ExternalSyntheticLambda30 implements View.OnClickListener {
    public final /* synthetic */ TramosActivity f$0;
    public final /* synthetic */ Motor f$1;
    public final /* synthetic */ int[] f$2;
    public final /* synthetic */ long[] f$3;
    public final /* synthetic */ boolean[] f$4;

    public /* synthetic */ TramosActivity$$ExternalSyntheticLambda30(TramosActivity tramosActivity, Motor motor, int[] iArr, long[] jArr, boolean[] zArr) {
        this.f$0 = tramosActivity;
        this.f$1 = motor;
        this.f$2 = iArr;
        this.f$3 = jArr;
        this.f$4 = zArr;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The arrays are passed by reference, so anything the handler writes into them is seen by
        // every holder of the same arrays.
        TramosActivity.$r8$lambda$YvH3Y0vH__bW3JNERZ4JCPD8xis(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
