package com.brameto.laguarmadamp3offline;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        DeviceHost host = new DeviceHost(3000);
        Audio613067 a = Robolectric.buildActivity(Audio613067.class).setup().get();
        host.deliverStartedServices();
        RecyclerView r = a.findViewById(R.id.recycler);
        assertEquals(3, r.getAdapter().getItemCount());
    }
}
