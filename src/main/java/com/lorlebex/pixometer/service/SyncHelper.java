/*
 * Compares locally stored meters, readings and reading requests with a server list of URL and hash
 * pairs to decide what to download, delete or update. Items are matched only by URL. A remote URL
 * with no local match is returned for download, and a local item whose URL is missing remotely is
 * returned for deletion. An item present on both sides needs an update when its changed hash
 * differs from the remote hash. Each of the three model types repeats the same pattern, a nested
 * linear scan costing local size times remote size.
 */
package com.lorlebex.pixometer.service;

import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.models.ReadingRequestModel;
import com.lorlebex.pixometer.models.UrlHashModel;

import java.util.ArrayList;
import java.util.List;

public class SyncHelper {
	
	//	meter helpers
	
	public static boolean meterNeedsUpdate(MeterModel localMeter, UrlHashModel remoteUrlHash){
		
		// Differing URLs give false rather than true, so callers must pair a local item with its
		// remote entry by URL first; with equal URLs any hash difference means the server copy
		// changed.
		if( !localMeter.getUrl().equals(remoteUrlHash.getUrl()) ){
			return false;
		}
		
		if( !localMeter.getChangedHash().equals(remoteUrlHash.getHash()) ){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Example: local URLs a and b against remote a, b and c returns only c's entry. An empty local
	 * list returns every remote entry, and duplicate remote entries are each added.
	 */
	public static List<UrlHashModel> getUrlHashesToDownloadForMeters(List<MeterModel> localMeters, List<UrlHashModel> remoteUrlHashes){
		
		List<UrlHashModel> resultList = new ArrayList<UrlHashModel>();
		
		for (UrlHashModel remoteMeterItem : remoteUrlHashes) {
			if(!hashInMeters(remoteMeterItem, localMeters) ){
				resultList.add(remoteMeterItem);
			}
		}
		return resultList;
	}
	
	/**
	 * Mirror of the download check: local a and b against remote b and c returns a. An empty
	 * remote list marks every local meter for deletion.
	 */
	public static List<MeterModel> getMetersToDelete(List<MeterModel> localMeters, List<UrlHashModel> remoteUrlHashes){
		
		List<MeterModel> resultList = new ArrayList<MeterModel>();
		
		for (MeterModel localMeterItem : localMeters) {
			if( !meterInHashes(localMeterItem, remoteUrlHashes) ){
				resultList.add(localMeterItem);
			}
		}
		return resultList;
	}
	
	private static boolean meterInHashes(MeterModel localMeter, List<UrlHashModel> remoteUrlHashes){
		
		for (UrlHashModel remoteMeterUrlHash : remoteUrlHashes) {
			if( remoteMeterUrlHash.getUrl().equals(localMeter.getUrl()) ){
				return true;
			}
		}
		return false;
	}
	
	private static boolean hashInMeters(UrlHashModel remoteUrlHash, List<MeterModel> localMeters){
		
		for (MeterModel localMeterItem : localMeters) {
			if( localMeterItem.getUrl().equals(remoteUrlHash.getUrl()) ){
				return true;
			}
		}
		return false;
	}

	//	reading helpers
	
	public static boolean readingNeedsUpdate(ReadingModel localReading, UrlHashModel remoteUrlHash){
		
		// Same URL-then-hash rule as meterNeedsUpdate, applied to a reading.
		if( !localReading.getUrl().equals(remoteUrlHash.getUrl()) ){
			return false;
		}
		
		if( !localReading.getChangedHash().equals(remoteUrlHash.getHash()) ){
			return true;
		}
		
		return false;
	}
	
	public static List<UrlHashModel> getUrlHashesToDownloadForReadings(List<ReadingModel> localReadings, List<UrlHashModel> remoteUrlHashes){
		
		List<UrlHashModel> resultList = new ArrayList<UrlHashModel>();
		
		for (UrlHashModel remoteReadingItem : remoteUrlHashes) {
			if(!hashInReadings(remoteReadingItem, localReadings) ){
				resultList.add(remoteReadingItem);
			}
		}
		return resultList;
	}
	
	public static List<ReadingModel> getReadingsToDelete(List<ReadingModel> localReadings, List<UrlHashModel> remoteUrlHashes){
		
		List<ReadingModel> resultList = new ArrayList<ReadingModel>();
		
		for (ReadingModel localReadingItem : localReadings) {
			if( !readingInHashes(localReadingItem, remoteUrlHashes) ){
				resultList.add(localReadingItem);
			}
		}
		return resultList;
	}
	
	private static boolean readingInHashes(ReadingModel localReading, List<UrlHashModel> remoteUrlHashes){
		
		for (UrlHashModel remoteReadingUrlHash : remoteUrlHashes) {
			if( remoteReadingUrlHash.getUrl().equals(localReading.getUrl()) ){
				return true;
			}
		}
		return false;
	}
	
	private static boolean hashInReadings(UrlHashModel remoteUrlHash, List<ReadingModel> localReadings){
		
		for (ReadingModel localReadingItem : localReadings) {
			if( localReadingItem.getUrl().equals(remoteUrlHash.getUrl()) ){
				return true;
			}
		}
		return false;
	}
	
	// ReadingRequest helpers
	public static List<UrlHashModel> getUrlHashesToDownloadForReadingRequests(List<ReadingRequestModel> localReadingRequests, List<UrlHashModel> remoteUrlHashes) {
		List<UrlHashModel> resultList = new ArrayList<UrlHashModel>();

		for (UrlHashModel remoteReadingRequestItem : remoteUrlHashes) {
			if (!hashInReadingRequests(remoteReadingRequestItem, localReadingRequests)) {
				resultList.add(remoteReadingRequestItem);
			}
		}
		return resultList;
	}

	/**
	 * Matching uses URL equality only; the hash is compared separately by
	 * readingRequestNeedsUpdate.
	 */
	private static boolean hashInReadingRequests(UrlHashModel urlHash, List<ReadingRequestModel> readingRequests) {
		for (ReadingRequestModel readingRequest : readingRequests) {
			if (readingRequest.getUrl().equals(urlHash.getUrl())) {
				return true;
			}
		}

		return false;
	}

	public static List<ReadingRequestModel> getReadingRequestsToDelete(List<ReadingRequestModel> localReadingRequests, List<UrlHashModel> remoteUrlHashes) {
		List<ReadingRequestModel> resultList = new ArrayList<ReadingRequestModel>();

		for (ReadingRequestModel readingRequest : localReadingRequests) {
			if (!readingRequestInHashes(readingRequest, remoteUrlHashes)) {
				resultList.add(readingRequest);
			}
		}
		return resultList;
	}

	private static boolean readingRequestInHashes(ReadingRequestModel readingRequest, List<UrlHashModel> remoteUrlHashes) {
		for (UrlHashModel remoteReadingRequestUrlHash : remoteUrlHashes) {
			if (remoteReadingRequestUrlHash.getUrl().equals(readingRequest.getUrl())) {
				return true;
			}
		}
		return false;
	}

	public static boolean readingRequestNeedsUpdate(ReadingRequestModel localReadingRequest, UrlHashModel remoteUrlHash) {
		if (!localReadingRequest.getUrl().equals(remoteUrlHash.getUrl())) {
			return false;
		}

		// Equivalent to the two-step hash check in the meter and reading versions, written as a
		// single expression.
		return !localReadingRequest.getChangedHash().equals(remoteUrlHash.getHash());
	}

}
