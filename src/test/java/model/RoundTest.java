/*
 * Checks Round in two ways: that it and its routes come back whole after being written to a parcel
 * as an intent extra, and how step indexes across several routes map to a route, a track and a
 * route offset.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RoundTest {

    @Test
    public void roundSurvivesTheIntentExtra() {
        Route first = new Route(7, "Mairie");
        first.setTrackFile("7.rnt");
        first.setCreFile("7.cre");
        Route second = new Route(8, "Gare");
        second.setPortageFile("8.crar");
        Round round = new Round(1, "Centre", new ArrayList<>(List.of(first, second)), 2);
        round.setTempFileName("1_20250115.crltmp");

        Parcel parcel = Parcel.obtain();
        // The Round goes into an intent, and the extras bundle is written as a device would write
        // it.
        new Intent().putExtra("ROUND_KEY", round).getExtras().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle extras = Bundle.CREATOR.createFromParcel(parcel);
        // The bundle needs the app's class loader to rebuild Round and Route.
        extras.setClassLoader(Round.class.getClassLoader());
        Round back = extras.getParcelable("ROUND_KEY");

        assertEquals(1, back.getId());
        assertEquals("Centre", back.getName());
        assertEquals(2, back.getStatus());
        assertEquals("1_20250115.crltmp", back.getTempFileName());
        assertEquals(2, back.getRouteCount());
        Route route = back.getRoutes().get(0);
        assertEquals(7, route.getId());
        assertEquals("Mairie", route.getName());
        // The client file name is never set, yet it reads "7.cli", made from the route id.
        assertEquals("7.cli", route.getFileName());
        assertEquals("7.rnt", route.getTrackFile());
        assertEquals("7.cre", route.getCreFile());
        // A portage file that was never set comes back null, while the second route keeps
        // "8.crar".
        assertNull(route.getPortageFile());
        assertEquals("8.crar", back.getRoutes().get(1).getPortageFile());
    }

    @Test
    public void stepsCountTracksAcrossRoutes() {
        Route first = new Route(7, "Mairie");
        Route second = new Route(8, "Gare");
        Track last = new Track(new ClientGroup(), new ArrayList<>());
        first.setTracks(new ArrayList<>(List.of(new Track(new ClientGroup(), new ArrayList<>()),
                new Track(new ClientGroup(), new ArrayList<>()))));
        second.setTracks(new ArrayList<>(List.of(last)));
        Round round = new Round(1, "Centre", new ArrayList<>(List.of(first, second)), 1);

        // Steps are counted over all routes: 2 tracks in the first route plus 1 in the second
        // gives 3.
        assertEquals(3, round.getStepCount());
        // Step 1 is the second track of the first route, so that route's last step, while step 0
        // is not.
        assertSame(first, round.getRoute(1));
        assertTrue(round.isAtRouteEnd(1));
        assertFalse(round.isAtRouteEnd(0));
        assertFalse(round.isPickup(1));
        assertSame(last, round.getTrack(2));
        // Step 2 is the only track of the second route, which starts after the first route's 2
        // tracks.
        assertEquals(2, round.getRouteOffset(2));
        assertTrue(round.isAtRouteEnd(2));
        assertTrue(round.isPickup(2));
        // Step 3 is past the last step, so there is no track.
        assertNull(round.getTrack(3));
    }
}
