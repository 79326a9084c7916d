/*
 * Translates between the app's model objects (Track, ClientGroup, Client, Location) and
 * serializable bean objects, and turns those beans into Java object-stream bytes and back. Lists
 * of tracks or locations are written as an int count followed by that many objects, while a
 * delivery point is one object on its own. Each read method expects the layout its write
 * counterpart produced. Every read and write catches stream and class errors, logs them under the
 * tag "Serializer" and returns null instead of throwing.
 */
package app.track;

import android.location.Location;
import android.util.Log;

import com.sollafen.roundnavigation.bean.serializable.SClientDelivery;
import com.sollafen.roundnavigation.bean.serializable.SDeliveryPoint;
import com.sollafen.roundnavigation.bean.serializable.SDeliveryTrack;
import com.sollafen.roundnavigation.bean.serializable.SLocation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import model.Address;
import model.Client;
import model.ClientGroup;
import model.Track;

public class TrackSerializer {

	/**
	 * Writes the count before the objects so readTracks knows how many to read back. Closing the
	 * stream flushes its buffered data into byteOutput, which is why close comes before
	 * toByteArray.
	 */
	private byte[] serializeTracks(final List<SDeliveryTrack> tracks) {
		final ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		ObjectOutputStream outputStream = null;
		
		try {
			outputStream = new ObjectOutputStream(byteOutput);
	
			outputStream.writeInt(tracks.size());
	
			for (SDeliveryTrack d : tracks) {
				outputStream.writeObject(d);
			}
	
			outputStream.close();
	
			return byteOutput.toByteArray();
		}
		catch (IOException e) {
			Log.e("Serializer", e.getMessage(), e);
		}
		
		// Reached only after an exception: closes the stream if its constructor got that far, then
		// falls through to return null.
		if(outputStream != null) {
			try {
				outputStream.close();
			}
			catch(IOException e) {
				Log.e("Serializer", e.getMessage(), e);
			}
		}
		
		return null;
	}
	
	/**
	 * Same count-then-objects layout as serializeTracks, read back by readLocations.
	 */
	private byte[] serializeLocations(final List<SLocation> locations) {
		final ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		ObjectOutputStream outputStream = null;
		
		try {
			outputStream = new ObjectOutputStream(byteOutput);
			
			outputStream.writeInt(locations.size());
	
			for (SLocation l : locations) {
				outputStream.writeObject(l);
			}
	
			outputStream.close();
	
			return byteOutput.toByteArray();
		}
		catch (IOException e) {
			Log.e("Serializer", e.getMessage(), e);
		}
		
		if(outputStream != null) {
			try {
				outputStream.close();
			}
			catch(IOException e) {
				Log.e("Serializer", e.getMessage(), e);
			}
		}
		
		return null;
	}

	/**
	 * Rebuilds each bean track as a Track of type 1. Its fixes become Location objects with
	 * provider "gps", its client deliveries become Clients grouped under the point's note, and its
	 * int flag sets the first, last and immutable markers.
	 */
	private List<Track> convertTracks(final List<SDeliveryTrack> tracks) {
		final List<Track> trackList = new ArrayList<Track>();
		
		for (SDeliveryTrack d : tracks) {
			final List<SLocation> sLocations = d.getLocations();
			
			final List<Location> locations = new ArrayList<Location>();
			
			for(SLocation s : sLocations) {
				final Location local = new Location("gps");
				
				local.setLatitude(s.getLatitude());
				local.setLongitude(s.getLongitude());
				local.setAltitude(s.getAltitude());
				local.setSpeed(s.getSpeed());
				local.setTime(s.getTime());
				local.setBearing(s.getBearing());
				local.setAccuracy(s.getAccuracy());
				
				locations.add(local);
			}
			
			final SDeliveryPoint dp = d.getDeliveryPoint();
			final List<SClientDelivery> sDps = dp.getClientDeliveries();
			
			final List<Client> clientLocations = new ArrayList<Client>();
			
			for(SClientDelivery sd : sDps) {
				final Address address = new Address(sd.getClientId(), sd.getAddressId());
				
				final Client client = new Client(address, sd.getBalPos(), sd.getMiniBlocNote());
				
				clientLocations.add(client);
			}
			
			final ClientGroup group = new ClientGroup(clientLocations, dp.getBlocNote());
			
			final Track track = new Track(group, locations);
			track.setType(1);
			track.setDeliveryPoint(d.hasDeliveryPoint());
			
			final int flag = d.getTrackFlag();
			
			// bit 0x01 : premier point, bit 0x02 : dernier point, bit 0x04 : positionnable
			if((flag & 0x01) == 1) {
				// Example: flag 5 (0x01 | 0x04) marks the track first and immutable, and flag 6
				// marks it last and immutable. With both low bits set, only markFirst runs because
				// of the else.
				track.markFirst();
			}
			else if((flag & 0x02) == 2) {
				track.markLast();
			}
			
			final boolean positionnable = (flag & 0x04) == 4;
			
			track.setImmutable(positionnable);
			
			// A track with neither path nor delivery point holds clients left for later.
			if(track.canMerge()) {
				track.markPending();
			}
			
			trackList.add(track);
		}
		
		return trackList;
	}

	/**
	 * Same field-by-field copy as the location loop in convertTracks, used by readLocations.
	 */
	private List<Location> convertLocations(final List<SLocation> sLocations) {
		final List<Location> locations = new ArrayList<Location>();
		
		for(SLocation s : sLocations) {
			final Location local = new Location("gps");
			
			local.setLatitude(s.getLatitude());
			local.setLongitude(s.getLongitude());
			local.setAltitude(s.getAltitude());
			local.setSpeed(s.getSpeed());
			local.setTime(s.getTime());
			local.setBearing(s.getBearing());
			local.setAccuracy(s.getAccuracy());
			
			locations.add(local);
		}
		
		return locations;
	}

	/**
	 * Reads a single SDeliveryPoint object, in the form updateClientTrack stores in the
	 * client_track column, and rebuilds its ClientGroup.
	 */
	public ClientGroup readDeliveryPoint(final byte[] byteArray) {
		final ByteArrayInputStream byteInput = new ByteArrayInputStream(byteArray);
		ObjectInputStream inputStream = null;
		
		SDeliveryPoint sDp = null;
		
		try {
			inputStream = new ObjectInputStream(byteInput);			
			sDp = (SDeliveryPoint) inputStream.readObject();
		}
		catch (ClassNotFoundException e) {
			Log.e("Serializer", e.getMessage(), e);
		}
		catch (IOException e) {
			Log.e("Serializer", e.getMessage(), e);
		}
		
		// Runs on both success and failure, since the try block does not close the stream itself.
		if(inputStream != null) {
			try {
				inputStream.close();
			}
			catch(IOException e) {
				Log.e("Serializer", e.getMessage(), e);
			}
		}
		
		// Like readTracks and readLocations, a blob that does not deserialize gives null.
		if(sDp == null) {
			return null;
		}
		
		final List<SClientDelivery> sDps = sDp.getClientDeliveries();
		
		final List<Client> clientLocations = new ArrayList<Client>();
		
		for(SClientDelivery sd : sDps) {
			final Address address = new Address(sd.getClientId(), sd.getAddressId());
			
			final Client client = new Client(address, sd.getBalPos(), sd.getMiniBlocNote());
			
			clientLocations.add(client);
		}
		
		return new ClientGroup(clientLocations, sDp.getBlocNote());
	}
	
	
	/**
	 * Reads the int count, then that many SDeliveryTrack objects; a count of zero or less yields
	 * an empty list. Any caught error discards the partial list and gives null.
	 */
	public List<Track> readTracks(final byte[] byteArray){
		final List<SDeliveryTrack> tracks = new ArrayList<SDeliveryTrack>();

		final ByteArrayInputStream byteInput = new ByteArrayInputStream(byteArray);
		ObjectInputStream inputStream = null;

		try {
			inputStream = new ObjectInputStream(byteInput);
			
			for (int i = inputStream.readInt(); i > 0; --i) {
				tracks.add((SDeliveryTrack) inputStream.readObject());
			}

			inputStream.close();

			return convertTracks(tracks);
		}
		catch (ClassNotFoundException e) {
			Log.e("Serializer", e.getMessage(), e);
		}
		catch (IOException e) {
			Log.e("Serializer", e.getMessage(), e);
		}
		
		if(inputStream != null) {
			try {
				inputStream.close();
			}
			catch(IOException e) {
				Log.e("Serializer", e.getMessage(), e);
			}
		}
		
		return null;
	}

	/**
	 * Mirror of readTracks for the bytes made by writeLocations.
	 */
	public List<Location> readLocations(final byte[] byteArray) {
		final List<SLocation> locations = new ArrayList<SLocation>();

		final ByteArrayInputStream byteInput = new ByteArrayInputStream(byteArray);
		ObjectInputStream inputStream = null;

		try {
			inputStream = new ObjectInputStream(byteInput);

			for (int i = inputStream.readInt(); i > 0; --i) {
				locations.add((SLocation) inputStream.readObject());
			}

			inputStream.close();

			return convertLocations(locations);
		}
		catch (ClassNotFoundException e) {
			Log.e("Serializer", e.getMessage(), e);
		}
		catch (IOException e) {
			Log.e("Serializer", e.getMessage(), e);
		}
		
		if(inputStream != null) {
			try {
				inputStream.close();
			}
			catch(IOException e) {
				Log.e("Serializer", e.getMessage(), e);
			}
		}
		
		return null;
	}
	
	public byte[] writeDeliveryPoint(final ClientGroup deliveryPoint) {
		// Copies each client's getId, getAddressId, bal position and note into a bean, then wraps
		// them with the group's note into one SDeliveryPoint object.
		final List<Client> clients = deliveryPoint.getClients();
		
		final List<SClientDelivery> sDps = new ArrayList<SClientDelivery>();
		
		for(Client d : clients) {
			sDps.add(new SClientDelivery(d.getAddress().getId(), d.getAddress().getAddressId(), d.getBalPosition(), d.getNote()));
		}
		
		final SDeliveryPoint sDp = new SDeliveryPoint(sDps, deliveryPoint.getNote());
		
		final ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		ObjectOutputStream outputStream = null;
		
		try {
			outputStream = new ObjectOutputStream(byteOutput);
	
			outputStream.writeObject(sDp);
	
			// Close before toByteArray so the buffered bytes reach byteOutput.
			outputStream.close();
	
			return byteOutput.toByteArray();
		}
		catch (IOException e) {
			Log.e("Serializer", e.getMessage(), e);
		}
		
		if(outputStream != null) {
			try {
				outputStream.close();
			}
			catch(IOException e) {
				Log.e("Serializer", e.getMessage(), e);
			}
		}
		
		return null;
	}

	public byte[] writeTracks(final List<Track> tracks) {
		final List<SDeliveryTrack> sTracks = new ArrayList<SDeliveryTrack>();

		for (Track t : tracks) {
			final List<Location> locations = t.getLocations();
			
			final List<SLocation> sLocations = new ArrayList<SLocation>();
			for(Location l : locations) {
				sLocations.add(new SLocation(l));
			}
			
			final ClientGroup dp = t.getGroup();
			
			final List<Client> clients = dp.getClients();
			
			final List<SClientDelivery> sDeliveries = new ArrayList<SClientDelivery>();
			
			for(Client client : clients) {
				sDeliveries.add(new SClientDelivery(client.getAddress().getId(), client.getAddress().getAddressId(), client.getBalPosition(), client.getNote()));
			}
			
			final SDeliveryPoint sDp = new SDeliveryPoint(sDeliveries, dp.getNote());
			
			// Flag layout read by convertTracks: 1 for first, 2 for last, plus 0x04 when
			// immutable. The last assignment replaces the first rather than adding to it, so a
			// track both first and last is written as 2, or 6 if immutable. Example: a first,
			// immutable track gives 5.
			int flag = 0;
			
			if(t.isFirst()) {
				flag = 1;
			}
			
			if(t.isLast()) {
				flag = 2;
			}
			
			if(t.isImmutable()) {
				flag |= 0x04;
			}
			
			// hasDeliveryPoint travels beside the flag and is restored through setDeliveryPoint
			// when read.
			final SDeliveryTrack sTrack = new SDeliveryTrack(sDp, sLocations, flag, t.hasDeliveryPoint());
			
			sTracks.add(sTrack);
		}

		return serializeTracks(sTracks);
	}

	/**
	 * Converts each Location through the SLocation constructor and writes them in the layout
	 * readLocations expects.
	 */
	public byte[] writeLocations(final List<Location> locations) {
		final List<SLocation> sLocations = new ArrayList<SLocation>();
		
		for(Location l : locations) {
			sLocations.add(new SLocation(l));
		}

		return serializeLocations(sLocations);
	}
}
