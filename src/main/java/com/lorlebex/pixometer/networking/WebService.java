package com.lorlebex.pixometer.networking;

import android.net.Uri;

import com.lorlebex.pixometer.models.ImageModel;
import com.lorlebex.pixometer.models.MeterModel;
import com.lorlebex.pixometer.models.ReadingModel;
import com.lorlebex.pixometer.models.ReadingRequestModel;
import com.lorlebex.pixometer.models.UserModel;
import com.lorlebex.pixometer.networking.miscellaneous.NetworkException;
import com.lorlebex.pixometer.networking.reponses.ImageResponsePOST;
import com.lorlebex.pixometer.networking.reponses.ImagesResponseGET;
import com.lorlebex.pixometer.networking.reponses.MeterHashesResponseGET;
import com.lorlebex.pixometer.networking.reponses.MetersResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingHashesResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingRequestHashesResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingRequestsResponseGET;
import com.lorlebex.pixometer.networking.reponses.ReadingResponseDELETE;
import com.lorlebex.pixometer.networking.reponses.ReadingResponsePOST;
import com.lorlebex.pixometer.networking.reponses.ReadingsResponseGET;
import com.lorlebex.pixometer.networking.reponses.UserHashResponseGET;
import com.lorlebex.pixometer.networking.reponses.UserResponseGET;

/**
 * The server API used by the app. Every call declares NetworkException for failures. Single
 * resources are addressed by their URL string rather than a numeric id; getMeter, getReading,
 * getReadingRequest and deleteReading all take such a URL. Each list call has an overload taking a
 * urls string that narrows the result to those resources, and the implementation defines that
 * string's format. Each list call also has a hash counterpart for meters, reading requests and
 * readings. A caller can compare the returned hashes with stored changed_hash values and pass only
 * the differing URLs to the matching list overload, instead of fetching every model again.
 * userAuthentication and userRegistration both take a plain username and password and return the
 * resulting UserModel. userActivation takes the activation URI and returns only whether it
 * succeeded. postImage takes a storage id rather than image data. The other post calls send a full
 * model and return either the server's reply or the stored model.
 */
public interface WebService {

    /**
     * Activates a user account.
     * @param uri activation URI
     * @return whether the activation succeeded
     */
    boolean userActivation(Uri uri) throws NetworkException;


    /**
     * Authenticates a user.
     * @param username
     * @param password
     * @return UserModel
     */
    UserModel userAuthentication(String username, String password) throws NetworkException;

    /**
     * Registers a new user with the service.
     * @param username
     * @param password
     * @return UserModel
     */
    UserModel userRegistration(String username, String password) throws NetworkException;

    /**
     * Deletes a reading.
     * @param readingUrl
     * @return ReadingResponseDELETE
     */
    ReadingResponseDELETE deleteReading(String readingUrl) throws NetworkException;

    /**
     * Gets user information.
     * @return UserResponseGET
     */
    UserResponseGET getUser() throws NetworkException;

    /**
     * Gets the user hash.
     * @return UserHashResponseGET
     */
    UserHashResponseGET getUserHash() throws NetworkException;

    /**
     * Gets image models.
     * @return ImagesResponseGET
     */
    ImagesResponseGET getImages() throws NetworkException;

    /**
     * Gets information of a specified image.
     * @param imageModel
     * @return ImageModel
     */
    ImageModel getImage(ImageModel imageModel) throws NetworkException;

    /**
     * Gets meter information of a specified meter.
     * @param meterUrl
     * @return MeterModel
     */
    MeterModel getMeter(String meterUrl) throws NetworkException;

    /**
     * Gets meter models.
     * @return MetersResponseGET
     */
    MetersResponseGET getMeters() throws NetworkException;

    /**
     * Gets meter models for the given URLs.
     * @return MetersResponseGET
     */
    MetersResponseGET getMeters(String urls) throws NetworkException;

    /**
     * Gets meter hashes.
     * @return MeterHashesResponseGET
     */
    MeterHashesResponseGET getMeterHashes() throws NetworkException;

    /**
     * Gets meter hashes for the given URLs.
     * @return MeterHashesResponseGET
     */
    MeterHashesResponseGET getMeterHashes(String urls) throws NetworkException;

    /**
     * Gets reading request models.
     * @return ReadingRequestsResponseGET
     */
    ReadingRequestsResponseGET getReadingRequests() throws NetworkException;

    /**
     * Gets reading request models for the given URLs.
     * @return ReadingRequestsResponseGET
     */
    ReadingRequestsResponseGET getReadingRequests(String urls) throws NetworkException;

    /**
     * Gets reading request hashes.
     * @return ReadingRequestHashesResponseGET
     */
    ReadingRequestHashesResponseGET getReadingRequestHashes() throws NetworkException;

    /**
     * Gets reading request hashes for the given URLs.
     * @return ReadingRequestHashesResponseGET
     */
    ReadingRequestHashesResponseGET getReadingRequestHashes(String urls) throws NetworkException;

    /**
     * Gets information of a specified reading request.
     * @return ReadingRequestModel
     */
    ReadingRequestModel getReadingRequest(String readingRequestUrl) throws NetworkException;

    /**
     * Gets readings.
     * @return ReadingsResponseGET
     */
    ReadingsResponseGET getReadings() throws NetworkException;

    /**
     * Gets readings for the given URLs.
     * @return ReadingsResponseGET
     */
    ReadingsResponseGET getReadings(String urls) throws NetworkException;

    /**
     * Gets reading hashes.
     * @return ReadingHashesResponseGET
     */
    ReadingHashesResponseGET getReadingHashes() throws NetworkException;

    /**
     * Gets reading hashes for the given URLs.
     * @return ReadingHashesResponseGET
     */
    ReadingHashesResponseGET getReadingHashes(String urls) throws NetworkException;


    /**
     * Gets information of a specified reading.
     * @return ReadingModel
     */
    ReadingModel getReading(String readingUrl) throws NetworkException;

    /**
     * Posts a reading.
     * @param readingModel
     * @return ReadingResponsePOST
     */
    ReadingResponsePOST postReading(ReadingModel readingModel) throws NetworkException;

    /**
     * Posts a meter.
     * @param meterModel
     * @return MeterModel
     */
    MeterModel postMeter(MeterModel meterModel) throws NetworkException;

    /**
     * Posts an image to the server.
     * @return ImageResponsePOST
     */
    ImageResponsePOST postImage(String imageStorageId) throws NetworkException;
}
