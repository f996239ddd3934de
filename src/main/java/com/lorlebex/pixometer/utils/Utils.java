package com.lorlebex.pixometer.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlebex.pixometer.R;
import com.lorlebex.pixometer.networking.miscellaneous.PixometerTrustManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.chrono.ISOChronology;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Static helpers for dates, files, streams, dialogs and input. The class cannot be instantiated.
 */
public class Utils {

    private static final String TAG = Utils.class.getCanonicalName();
    /**
     * Supplies only the file extension in getFilenameFromString: JPEG gives ".jpeg".
     */
    private static final Bitmap.CompressFormat sCompressFormat = Bitmap.CompressFormat.JPEG;
    public static final Pattern EMAIL_ADDRESS_PATTERN =
            Pattern.compile(
                    "^[^\\s]+@[^\\s@]+\\.[^\\s@]{2,}$"
            );

    //prevent instantiating since this class only provides static methods
    private Utils() {
    }

    /**
     * @param s the string to hash
     * @return the MD5 hash of the given string as a hex string, or an empty string if MD5 is not available
     */
    public static String getMD5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // 0xFF & widens the signed byte without sign extension. Byte -13 (0xF3) gives "f3"
                // rather than "fffffff3".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Values below 16 give a single digit and are padded, so 0x0A becomes "0a" and a
                // successful hash is always 32 characters.
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }

    /**
     * Creates a file name for the given String.
     *
     * @param s this is the string to build the filename from
     * @return the resulting filename
     */
    @NonNull
    public static String getFilenameFromString(String s) {
        // The same input always gives the same name: the MD5 hex of s plus ".jpeg". Locale.US
        // keeps the lower-casing independent of the device locale.
        return getMD5(s) + "." + sCompressFormat.toString().toLowerCase(Locale.US);
    }

    /**
     * Creates a DateTimeFormatter using {@link DateTimeFormat#forPattern(String)}, the default locale and the default timezone.
     *
     * @param pattern a pattern specification
     * @return the formatter (never null)
     * @throws IllegalArgumentException if the pattern is invalid
     */
    private static DateTimeFormatter getDefaultFormatterForPattern(String pattern) {
        // Formatter in the device's default locale and time zone.
        return DateTimeFormat.forPattern(pattern).withLocale(Locale.getDefault()).withChronology(ISOChronology.getInstance(DateTimeZone.getDefault()));
    }

    /**
     * Creates a DateTimeFormatter using {@link DateTimeFormat#forPattern(String)} and applies the given chronology to additionally specify the timeZone.
     * Using this method one can apply different formatters depending on different {@link ISOChronology} instances.
     *
     * @param pattern    a pattern specification
     * @param chronology one or more the most common {@link ISOChronology} constant instances. Can be one of {@link ISOChronology#getInstance()}, {@link ISOChronology#getInstance(DateTimeZone)}
     *                   or {@link ISOChronology#getInstanceUTC()}
     * @return the formatter
     * @throws IllegalArgumentException if the pattern is invalid
     */
    @NonNull
    public static DateTimeFormatter getDefaultFormatterForPattern(String pattern, ISOChronology chronology) {
        return DateTimeFormat.forPattern(pattern).withLocale(Locale.getDefault()).withChronology(chronology);
    }

    /**
     * @return the current date and time as a yyyy-MM-dd_HH-mm-ss string in UTC as a default timeZone
     */
    public static String currentDateAndTime1() {
        // Uses '_' and '-' instead of spaces and colons, so the result can go into a file name, as
        // in getDefaultImageName. The resolution is one second.
        return getDefaultFormatterForPattern(Constants.DATE_TIME_FORMAT_1, ISOChronology.getInstanceUTC()).print(new DateTime());
    }

    /**
     * @param dateTimeString a String representing a date in the format "yyyy-MM-dd_HH-mm-ss" and UTC as a default timeZone
     * @return the difference between the given String and the current system time inside seconds
     */
    public static long timeDifferenceInSeconds1(String dateTimeString) {
        // Positive when the given time lies in the past: a string 90 seconds old gives 90. Throws
        // IllegalArgumentException if the string does not match the pattern.
        return timeDifferenceInSeconds(getDefaultFormatterForPattern(Constants.DATE_TIME_FORMAT_1, ISOChronology.getInstanceUTC()).parseDateTime(dateTimeString), new DateTime());
    }

    /**
     * @param dateTimeString a String representing a date in the format "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" and UTC as a default timeZone
     * @return the difference between the given String and the current system time inside seconds
     */
    public static long timeDifferenceInSeconds2(String dateTimeString) {
        // Same as above, but the pattern includes milliseconds. The string is parsed as UTC.
        return timeDifferenceInSeconds(getDefaultFormatterForPattern(Constants.DATE_TIME_FORMAT_2, ISOChronology.getInstanceUTC()).parseDateTime(dateTimeString), new DateTime());
    }

    /**
     * This function takes two Strings and calculates the difference between them in seconds.
     * A String that cannot be parsed is replaced by the current time.
     *
     * @param dateTime1 the first dateTime
     * @param dateTime2 the second dateTime
     * @return seconds difference between {@code dateTime1} and {@code dateTime2}
     * @see DateTimeFormat#forPattern(String)
     * @see ISOChronology#getInstance()
     */
    public static long timeDifferenceInSeconds1(String dateTime1, String dateTime2) {
        DateTime t1, t2;
        //parse dateTime1 into a DateTime object

        try {
            // An unparsable input is replaced by now. One bad string yields roughly the distance
            // between the other value and now; two bad strings give about 0.
            t1 = dateTimeFromString1(dateTime1);
        } catch (Exception e) {
            Log.e(TAG, String.format("Cannot parse date string: '%s'", dateTime1), e);
            t1 = new DateTime();
        }

        //parse dateTime2 into a DateTime object
        try {
            t2 = dateTimeFromString1(dateTime2);
        } catch (Exception e) {
            Log.e(TAG, String.format("Cannot parse date strings: '%s'", dateTime2), e);
            t2 = new DateTime();
        }
        return timeDifferenceInSeconds(t1, t2);
    }

    /**
     * This function takes two DateTime objects and calculates the difference between them.
     *
     * @param dateTime1 the first dateTime, can NOT be null
     * @param dateTime2 the second dateTime, can NOT be null
     * @return seconds difference between {@code dateTime1} and {@code dateTime2}
     */
    private static long timeDifferenceInSeconds(DateTime dateTime1, DateTime dateTime2) {
        final Duration duration = new Duration(dateTime1, dateTime2);
        // Equals dateTime2 minus dateTime1 and is negative when dateTime1 is later. Partial
        // seconds are truncated, so 1999 ms gives 1.
        return duration.getStandardSeconds();
    }

    /**
     * @return the current date and time as a yyyy-MM-dd'T'HH:mm:ss.SSS'Z' string
     */
    public static String currentDateAndTime2() {
        return getDefaultFormatterForPattern(Constants.DATE_TIME_FORMAT_2, ISOChronology.getInstanceUTC()).print(new DateTime());
    }


    /**
     * Parses a String following the pattern "yyyy-MM-dd'T'HH:mm:ss'Z'". May fail, in that case it will return null.
     */
    private static DateTime dateTimeFromString2(String dateTime, ISOChronology chronology) {
        // The literal 'Z' is matched as text only. The time is read as wall time in the given
        // chronology's zone.
        DateTimeFormatter formatter = getDefaultFormatterForPattern(Constants.DATE_TIME_FORMAT_2_ALT, chronology);
        DateTime result = null;
        try {
            result = formatter.parseDateTime(dateTime);
        } catch (Exception e) {
            // Exceptions are swallowed here. Null tells dateTimeFromString1 that this fallback
            // also failed.
            e.printStackTrace();
            //failing here is expected, return null
        }
        return result;
    }

    /**
     * Create a DateTime object from a given String following the pattern "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'". Take both UTC and local timezones into account.
     *
     * @param dateTime the String to parse
     * @return the DateTime object for the given String
     * @throws IllegalArgumentException if the String cannot be parsed.
     * @see #dateTimeFromString2(String, ISOChronology)
     */
    public static DateTime dateTimeFromString1(String dateTime) throws IllegalArgumentException {
        DateTimeFormatter formatter = getDefaultFormatterForPattern(Constants.DATE_TIME_FORMAT_2, ISOChronology.getInstanceUTC());
        DateTime result;
        try {
            result = formatter.parseDateTime(dateTime);
        } catch (Exception e1) {

            //if this failed, try one more time without milliseconds and take the local timezone into account.
            result = dateTimeFromString2(dateTime, ISOChronology.getInstance(DateTimeZone.getDefault()));
        }

        //if it could not be parsed, throw an IllegalArgumentException to indicate this
        if (result == null) {
            throw new IllegalArgumentException("Wrong date format provided.");
        }

        return result;
    }

    /**
     * This method expects a String indicating a date and turns that into a String formatted like "dd.MM.yyyy HH:mm"
     *
     * @param dateTime a String of the format "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" with timezone UTC
     * @return the same date in a format like "dd.MM.yyyy HH:mm" using the systems default timezone
     */
    public static String convertDateTimeStringToReadableFormat(String dateTime) {
        // Throws IllegalArgumentException for unparsable input. Only the display zone changes, not
        // the instant: 10:30 UTC shows as 11:30 on a device at UTC+1.
        DateTime shouldBeUTC = dateTimeFromString1(dateTime).withChronology(ISOChronology.getInstance(DateTimeZone.getDefault()));
        return shouldBeUTC.toString(Constants.HUMAN_READABLE_DATE_TIME_FORMAT_1, Locale.getDefault());
    }

    /**
     * @param c       the context
     * @param message error message
     */
    public static void showToast(Context c, String message) {
        Toast.makeText(c, message, Toast.LENGTH_LONG).show();
    }

    public static class DecimalSeparatorGetter {
        /**
         * '*' means the separator has not been fetched yet. It is never a decimal separator, so it
         * can serve as the marker.
         */
        private static char mCachedDecimalSeparator = '*';

        /**
         * @return The decimal separator used by the device locale is smartly cached, since the getter costs performance
         */
        public static char getDecimalSeparator() {
            // If the default NumberFormat is not a DecimalFormat, the marker stays, '*' is
            // returned and the lookup repeats on every call. Once a separator is set, it is kept
            // for the life of the process, even if the locale changes.
            if (mCachedDecimalSeparator == '*') {
                NumberFormat nf = NumberFormat.getInstance();
                if (nf instanceof DecimalFormat) {
                    mCachedDecimalSeparator = ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator();
                }
            }

            return mCachedDecimalSeparator;
        }
    }

    /**
     * Show SnackBar. If the given view contains a <code>CoordinatorLayout</code>, the SnackBar will be shown
     * in that <code>CoordinatorLayout</code>. Otherwise, the view itself will be used as view for the
     * <code>SnackBar</code>'s creation.
     *
     * @param view a ViewGroup
     * @param text the text to show
     */
    public static void showSnackBar(@NonNull View view, @NonNull String text) {
        // view must be a ViewGroup, or the cast throws ClassCastException. Only descendants are
        // searched, not view itself, and the first CoordinatorLayout in depth-first order wins.
        View currentView = findViewOfType((ViewGroup) view, CoordinatorLayout.class);
        if (currentView == null) {
            currentView = view;
        }
        SnackBar
                .make(currentView, text, 0)
                .setTextColor(Color.WHITE)
                .setBackgroundColor(fetchPrimaryColor(currentView.getContext()))
                .show();
    }

    /**
     * @param context          the context
     * @param title            title, optional
     * @param message          message
     * @param btn1Label        left button
     * @param btn2Label        right button
     * @param btn1OnClickHndlr button 1 listener
     * @param btn2OnClickHndlr button 2 listener
     */
    public static void showYesNoDialog(Context context, String title, String message,
                                       String btn1Label, String btn2Label,
                                       DialogInterface.OnClickListener btn1OnClickHndlr,
                                       DialogInterface.OnClickListener btn2OnClickHndlr) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null or empty title leaves the title out entirely.
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        // Back presses and outside touches do nothing, so the dialog closes only through a button.
        builder.setCancelable(false);
        // btn1 is the positive button and btn2 the negative one. A null listener just closes the
        // dialog.
        builder.setPositiveButton(btn1Label, btn1OnClickHndlr);
        builder.setNegativeButton(btn2Label, btn2OnClickHndlr);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * @param context   the context
     * @param titleText title, optional
     * @param sTextMsg  displayed message
     * @param buttonLbl displayed button label
     * @param btnLstnr  listener for button
     */
    public static void showOKDialog(Context context, String titleText, String sTextMsg, String buttonLbl,
                                    DialogInterface.OnClickListener btnLstnr) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // A null title becomes an empty string.
        alertDialogBuilder.setTitle(titleText != null ? titleText : "");
        alertDialogBuilder.setMessage(sTextMsg);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(buttonLbl, btnLstnr);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public static AlertDialog showInputDialog(Context context,
                                String titleText,
                                String sTextMsg,
                                int inputType,
                                @Nullable String initialString,
                                final DialogInputInterface.OnInputListener onInputListener) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(titleText != null ? titleText : "");
        if (sTextMsg != null) {
            alertDialogBuilder.setMessage(sTextMsg);
        }

        //set up the input
        final EditText input = new EditText(context);
        // Specify the type of input expected; this, for example, sets the input as a number, and will display a number keyboard on coming up
        input.setId(android.R.id.edit);
        input.setInputType(inputType);
        // pressing "done" on the keyboard will close the dialog
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        //optionally set an initial string
        if (initialString != null) {
            //set the initial string and place the cursor behind the last character
            input.setText(initialString);
            // Places the cursor after the last character, so typing appends to the initial text.
            input.setSelection(input.getText().length());
        }
        alertDialogBuilder.setView(input);

        // Set up the buttons
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onInputListener.onInput(input.getText().toString());
            }
        });
        // Cancel never calls the listener. Only OK and the keyboard's Done deliver the text.
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        // Set after create() and before show(), so the keyboard opens together with the dialog.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done delivers the text and closes the dialog, like OK. Other actions return
                // false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onInputListener.onInput(input.getText().toString());
                    alertDialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });
        alertDialog.show();
        // Returned so the caller can dismiss or inspect the dialog that is showing.
        return alertDialog;
    }

    public static boolean deleteFile(String path) {
        // return true only if we were able to delete the file at path
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            File f = new File(path);
            // False when nothing exists at path or the path is a non-empty directory.
            return f.delete();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception thrown while deleting, such as a SecurityException, is reported as
            // false.
            return false;
        }
    }

    public static byte[] byteArrayFromBitmap(Bitmap bitmap) throws IllegalArgumentException {
        return byteArrayFromBitmap(bitmap, Constants.sCompressFormat);
    }

    /**
     * This method uses the given compressFormat and reads the specified Bitmap into a byte array.
     *
     * @param bitmap         the Bitmap to read
     * @param compressFormat the CompressFormat for the resulting Byte Array
     * @return the resulting byte array
     * @throws IllegalArgumentException if bitmap is null
     */
    public static byte[] byteArrayFromBitmap(Bitmap bitmap, Bitmap.CompressFormat compressFormat) throws IllegalArgumentException {
        if (bitmap == null) {
            throw new IllegalArgumentException("Bitmap is null");
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 is the highest setting. PNG ignores the quality value.
        bitmap.compress(compressFormat, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Loads a Bitmap from the given file.
     *
     * @param fName the absolute filename and path to load the image from
     * @return may return null if file does not exists or if {@link java.lang.OutOfMemoryError}
     */
    @Nullable
    public static Bitmap bitmapFromFile(String fName) {
        Bitmap retBm = null;
        try {
            // decodeFile returns null for a missing or undecodable file. An OutOfMemoryError also
            // ends in null.
            retBm = BitmapFactory.decodeFile(fName);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Not enough memory to load bitmap from file", e);
        }
        return retBm;
    }

    /**
     * @param fName the filename or path
     * @return the bytes read form the specified file
     * @throws IOException
     * @see #readFile(File)
     */
    public static byte[] readFile(String fName) throws IOException {
        return readFile(new File(fName));
    }

    /**
     * Read the given file directly into a byte array.  Return the array.
     *
     * @param file the file to read
     * @return the contents of the file
     * @throws IOException if the file could not be found, exceeds Integer.MAX_VALUE or the file could not be opened
     */
    public static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = f.length();
            // If the cast changes the value, the size does not fit an int: 2^31 bytes becomes
            // -2147483648 and is rejected.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            // Runs even if readFully throws, for example with an EOFException when the file shrank
            // after length() was read.
            f.close();
        }
    }

    public static String getDefaultImageName() {
        // The name comes from the UTC time to the second. Two images saved in the same second get
        // the same name, and therefore the same hashed file in saveImage, which is overwritten.
        return "lorlebex_picture_" + currentDateAndTime1();
    }

    /**
     * This method does the same as {@link #saveImage(Bitmap, String)}, but will generate a default filename for the resulting file.
     *
     * @param bitmap the Bitmap to save
     * @return the path where the Bitmap was saved, or an empty string, if it failed
     */
    @Nullable
    public static String saveImage(Bitmap bitmap) {
        return saveImage(bitmap, getDefaultImageName());
    }


    /**
     * This method saves the provided bitmap to the directory returned by getExternalStorageDirectory().
     *
     * @param bitmap the Bitmap to save
     * @return the path where the Bitmap was saved, or an empty string, if it failed
     * @see #saveImage(Bitmap, String, Bitmap.CompressFormat)
     * @see #getExternalStorageDirectory()
     */
    @Nullable
    public static String saveImage(Bitmap bitmap, String filename) {
        // filename is hashed, so the stored name is the MD5 hex plus ".jpeg" inside the pixometer
        // directory, whatever format the image is written in.
        return saveImage(bitmap, getExternalStorageDirectory() + getFilenameFromString(filename), Constants.sCompressFormat);
    }

    /**
     * This method saves the provided bitmap to the file specified by filename.
     *
     * @param bitmap         the bitmap to save
     * @param filename       the destination to save to
     * @param compressFormat the destination file format
     * @return the path where the Bitmap was saved, or an empty string, if it failed
     * @see Bitmap#compress(Bitmap.CompressFormat, int, OutputStream)
     */
    @Nullable
    public static String saveImage(Bitmap bitmap, String filename, Bitmap.CompressFormat compressFormat) {
        String path = filename;
        FileOutputStream fos = null;

        try {
            // With a null bitmap nothing is written, and the path is still returned.
            if (bitmap != null) {
                    fos = new FileOutputStream(filename);
                    bitmap.compress(compressFormat, 100, fos);
                    fos.flush();
                    fos.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception in photoCallback: " + e.getLocalizedMessage());
            // Failures return "", not null.
            return "";
        } catch (IOException e) {
            Log.e(TAG, "Exception in photoCallback: " + e.getLocalizedMessage());
            return "";
        } catch (Exception e) {
            Log.e(TAG, "General Exception: " + e.getLocalizedMessage());
            return "";
        } finally {
            // Closes the stream when compress or flush threw; after a successful close this does
            // nothing.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                    // the failure was already reported above
                }
            }
        }
        return path;

    }


    /**
     * This method deletes all files inside the specified directory, then the given directory.
     * It will this way only delete files and empty directories
     *
     * @param sPath the absolute path to the directory
     * @return true, if the entire operation was successful, false if there were errors.
     * If could not even find the directory specified, then this method will also return false
     */
    public static boolean deleteFilesInDirectory(String sPath) {
        File fPathObj = new File(sPath);
        if (fPathObj.isDirectory()) {
            String[] children = fPathObj.list();
            if (children != null) {
                for (String filename : children) {
                    // Only direct children are removed. A failed child delete, such as a non-empty
                    // subdirectory, is ignored here.
                    new File(fPathObj, filename).delete();
                }
            }
            // The overall result comes from this call alone, which fails if any child remains.
            return fPathObj.delete();
        }
        // Also reached for a missing path or a regular file.
        return false;
    }

    /**
     * Get the path of the 'pixometer' directory on the external storage. The directory will be created
     * together with a '.nomedia' file, if it does not exist.
     *
     * @return Path of 'pixometer' on the external storage
     */
    public static String getExternalStorageDirectory() {
        // Ends with a separator so a bare file name can be appended, as saveImage does.
        String filePath = Environment.getExternalStorageDirectory().getPath() +
                File.separator +
                Constants.DEFAULT_FOLDER_NAME +
                File.separator;

        File f = new File(filePath);
        // The '.nomedia' file is created only together with the directory. An existing directory
        // without it is left as is.
        if (!f.exists()) {
            // if it does not exist create it
            f.mkdir();

            // create a file named '.nomedia' inside this folder to prevent the
            // mediascanner from scanning these directories and displaying them in other apps
            File file = new File(filePath + File.separator + ".nomedia");
            try {
                // createNewFile returns false when the file already exists.
                if (!file.createNewFile()) {
                    Log.e(TAG, "storage directory did not exist, but after creation contained file '.nomedia'");
                }
            } catch (IOException e) {
                Log.e(TAG, "could not create file '.nomedia' in storage directory: " + e.getMessage());
                // there is no way to handle this for now
            }
        }

        return filePath;
    }

    /**
     * Convert a given InputStream into a String.
     *
     * @param is the InputStream to be read and converted; if null, an empty string is returned
     * @return the result
     * @throws IOException
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        if (is != null) {
            StringBuilder sb = new StringBuilder();
            String line;

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                while ((line = reader.readLine()) != null) {
                    // readLine strips line terminators, so "a\nb" becomes "ab".
                    sb.append(line);
                }
            } finally {
                // The stream is closed even when reading fails, so callers must not reuse it.
                is.close();
            }
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * @param inputStream the stream to read from, must not be {@code null}
     * @return the result as byte array
     * @throws IOException
     */
    public static byte[] convertStreamToByteArray(InputStream inputStream) throws IOException {
        int usedLength = 1024;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[usedLength];
        int read;
        // only write the bytes actually read in each pass
        while ((read = inputStream.read(buffer)) != -1) {
            // A read may return fewer than 1024 bytes, so only the bytes actually read are copied.
            baos.write(buffer, 0, read);
        }
        // The stream is closed only after it has been read to the end.
        inputStream.close();
        return baos.toByteArray();
    }

    /**
     * @param is the InputStream to read from
     * @return the bitmap read from the stream
     * @throws IOException
     * @see BitmapFactory#decodeStream(InputStream)
     */
    public static Bitmap convertStreamToBitmap(InputStream is) throws IOException {
        // decodeStream returns null if the data is not a decodable image. The stream is closed
        // afterwards.
        Bitmap bi = BitmapFactory.decodeStream(is);
        is.close();
        return bi;
    }

    /**
     * @param con the connection to use
     * @param s   the string for the parameter byte array
     * @throws IOException
     */
    public static void setStringParameters(HttpURLConnection con, String s) throws IOException {
        // getOutputStream throws unless output was enabled on the connection before this call.
        DataOutputStream wr = new DataOutputStream(con.getOutputStream());
        // The body is sent as UTF-8 bytes; "UTF8" is an accepted alias.
        byte[] postData = s.getBytes("UTF8");
        wr.write(postData, 0, postData.length);
        wr.flush();
        wr.close();
    }

    /**
     * @param con    the connection to send on
     * @param entity the entity to be transmitted
     * @throws IOException
     */
    public static void setEntityParameters(HttpURLConnection con, HttpEntity entity) throws IOException {

        OutputStream os = con.getOutputStream();
        entity.writeTo(os);
        // Closing the stream ends the request body.
        os.close();
    }

    /**
     * @param context   the context
     * @param assetFile the certificate for http ssl
     * @return the created context or possibly {@code null}
     */
    public static SSLContext getSSlContext(Context context, String assetFile) {
        SSLContext sslContext = null;
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");

            final InputStream inLorlebex = context.getAssets().open(assetFile);

            // certificate
            Certificate ca;
            try {
                // Only the first certificate in the asset is read.
                ca = cf.generateCertificate(inLorlebex);
                X509Certificate x509 = (X509Certificate) ca;
                System.out.println("ca=" + x509.getSubjectDN());
            } finally {
                inLorlebex.close();
            }

            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null creates an empty in-memory keystore, so the asset's certificate is
            // its only entry, under the alias "ca".
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            X509TrustManager[] trustManagers = new X509TrustManager[]{new PixometerTrustManager(keyStore, false)};

            // Create an SSLContext that uses our TrustManager
            sslContext = SSLContext.getInstance("TLS");

            // Null key managers mean no client certificate is offered. Null randomness uses the
            // default source.
            sslContext.init(null, trustManagers, null);
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Null if any step above failed; the error is only printed.
        return sslContext;
    }

    /**
     * @return the version name and code, which look like this: 1.8.4 (941)
     */
    public static String getCurrentAppVersion(Context c) {
        // Locale.US keeps ASCII digits in the build number, giving "1.8.4 (941)".
        return String.format(Locale.US,
                "%s (%d)",
                "1.8.4",
                Integer.valueOf(941));
    }

    /**
     * @param numberString a String containing a floating point number with a comma or dot as decimal separator
     * @return the number of digits behind the decimal point
     */
    public static int getProvidedFractionDigits(String numberString) {
        int res = 0;
        String decimalPlace = "";
        if (numberString != null && !numberString.isEmpty()) {
            try {
                // A dot is checked before a comma, so "1,234.5" gives 1.
                if (numberString.contains(".")) {
                    // With nothing after the separator, split drops the empty part and [1] throws,
                    // which the catch turns into 0: "12." gives 0.
                    decimalPlace = numberString.split("\\.")[1];
                } else if (numberString.contains(",")) {
                    decimalPlace = numberString.split(",")[1];
                }
                if (!decimalPlace.isEmpty()) {
                    if (decimalPlace.contains("*")) {
                        // Asterisks are dropped before counting, so "1.2*4" gives 2.
                        decimalPlace = decimalPlace.replace("*", "");
                    }
                    if (Integer.parseInt(decimalPlace) != 0) {
                        // Trailing zeros count, so "12.340" gives 3. An all-zero fraction such as
                        // "12.000" gives 0.
                        res = decimalPlace.length();
                    }
                }
            } catch (Exception e) {
                // Fractions with non-digits, such as "12.5a", fail parseInt and give 0.
                res = 0;
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }
        return res;
    }

    /**
     * @param value                 the value to truncate
     * @param amountOfFractionDigit the amount of digits that should be preserved
     * @return the truncated value
     */
    public static double truncToPrecision(double value, int amountOfFractionDigit) {
        double multTrunc = Math.pow(10, amountOfFractionDigit);
        value = value * multTrunc;
        // floor rounds toward negative infinity. 3.14159 with 2 digits gives 3.14, but -1.25 with
        // 1 digit gives -1.3.
        value = Math.floor(value) / multTrunc;
        return value;
    }

    /**
     * Decode quoted-printable bytes. Soft line breaks ("=\r\n") are removed, escape sequences with invalid
     * hex digits are skipped, and errors are logged instead of thrown.
     *
     * @param bytes quoted printable Array
     * @return decoded byte array
     */
    public static byte[] decodeQuotedPrintable(final byte[] bytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (bytes == null) {
            return baos.toByteArray();
        }
        for (int i = 0; i < bytes.length; i++) {
            // Bytes above 0x7F become negative ints here. write keeps only the low 8 bits, so they
            // pass through unchanged.
            int b = bytes[i];
            if (b == '=') {
                try {
                    // A soft line break "=\r\n" produces no output.
                    if ('\r' == (char) bytes[i + 1] && '\n' == (char) bytes[i + 2]) {
                        i += 2;
                        continue;
                    }
                    // Both hex digits are consumed even if invalid, so "=G1" produces nothing.
                    // Lower-case hex digits are accepted.
                    int u = Character.digit((char) bytes[++i], 16);
                    int l = Character.digit((char) bytes[++i], 16);
                    if ((u == -1) || (l == -1)) {
                        continue;
                    }
                    // "=41" gives 4 * 16 + 1 = 65.
                    baos.write((char) ((u << 4) + l));
                } catch (ArrayIndexOutOfBoundsException e) {
                    // A '=' near the end reads past the array. The exception is logged, and
                    // decoding carries on after the bytes already consumed.
                    Log.e(TAG, "ArrayIndexOutOfBoundsException occurred, trying to ignore it...", e);
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected exception occurred, trying to ignore it...", e);
                }
            } else {
                baos.write(b);
            }
        }
        return baos.toByteArray();
    }

    /**
     * For EditText that are used only for meter-readings and that are provided to users to support different regions with
     * different separators for decimal numbers one can apply this InputFilter for edit text.
     *
     * @see EditText#setFilters(InputFilter[])
     */
    public static InputFilter getMeterReadingInputFilter() {
        // The separator is read once, when the filter is created.
        final String validInputStrings = "0123456789" + Utils.DecimalSeparatorGetter.getDecimalSeparator();
        return new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                       int dend) {
                //if the destination already contains a decimal separator, don't allow another one to be typed
                if (source instanceof SpannableStringBuilder) {
                    SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
                    // Walks backwards so that deleting at i does not shift characters still to be
                    // visited.
                    for (int i = end - 1; i >= start; i--) {
                        char currentChar = source.charAt(i);
                        //if the character is a dot or a comma and the destination string already contains a decimal separator,
                        // also remove it from the source
                        if (dest.toString().contains(Character.toString(DecimalSeparatorGetter.getDecimalSeparator()))
                                && ",.".contains(Character.toString(currentChar))) {
                            // A second separator of either kind is dropped.
                            sourceAsSpannableBuilder.delete(i, i + 1);
                        } else if (!validInputStrings.contains(Character.toString(currentChar))
                                && "0123456789,.".contains(Character.toString(currentChar))) {
                            //if the character is not contained in the validInputString, but we still
                            // have to remove it somehow, replace it with DecSep. By the rules,
                            // we are sure it can only be ,.
                            sourceAsSpannableBuilder.replace(i, i + 1, Character.toString(DecimalSeparatorGetter.getDecimalSeparator()));
                        }
                    }
                    // Returning the edited source accepts it in that form.
                    return source;

                } else {
                    // Other sources are rebuilt with digits and the locale separator: "1.5" in a
                    // ',' locale becomes "1,5".
                    StringBuilder sb = new StringBuilder();
                    for (int i = start; i < end; i++) {
                        char currentChar = source.charAt(i);
                        //if the character is a dot or a comma and the destination string already contains a decimal separator,
                        // also remove it from the source
                        if (dest.toString().contains(Character.toString(DecimalSeparatorGetter.getDecimalSeparator()))
                                && ",.".contains(Character.toString(currentChar))) {
                            continue;
                        } else if (validInputStrings.contains(Character.toString(currentChar))) {
                            //if the char is contained in validInputString the char will be appended to the StringBuilder
                            sb.append(currentChar);
                        } else if ("0123456789,.".contains(Character.toString(currentChar))) {
                            //if the character is not contained in the validInputString, but we still
                            // have to remove it somehow, replace it with DecSep. By the rules,
                            // we are sure it can only be ,.
                            sb.append(DecimalSeparatorGetter.getDecimalSeparator());
                        }
                        //if the character does not fit to any rule it is ignored
                    }
                    return sb.toString();
                }
            }
        };
    }

    /**
     * Use this method only with UI Strings, where it is necessary to show the number with the correct separator used
     * by the current locale.
     *
     * @param toCorrect the string with possibly incorrect decimal separator
     * @return a new string representing the number, but with the correct separator
     */
    public static String getNumericStringWithCorrectDecimalSeparator(@NonNull String toCorrect) {
        // A null argument returns null.
        if (toCorrect == null) {
            return null;
        }
        // Every dot is replaced and commas stay: "3.5" becomes "3,5" in a ',' locale.
        return toCorrect.replace('.', DecimalSeparatorGetter.getDecimalSeparator());
    }

    /**
     * @param parent  the parent view to search in
     * @param viewSub the subview class to look for
     * @return the first matching subview found in the hierarchy - {@code null} if no subview matches
     */
    public static View findViewOfType(ViewGroup parent, Class viewSub) {
        // Searches depth-first in child order, and parent itself is not tested. A child of viewSub
        // or any subclass is returned before its own children are searched.
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            if (viewSub.isAssignableFrom(child.getClass())) {
                return child;
            }
            if (child instanceof ViewGroup) {
                final View detail = findViewOfType((ViewGroup) child, viewSub);
                if (detail != null) {
                    return detail;
                }
            }
        }

        return null;
    }


    public static int fetchPrimaryColor(Context c) {
        int color = 0;
        TypedValue typedValue = new TypedValue();
        int[] attribute = new int[]{R.attr.colorPrimary};
        // typedValue.data is still 0 here, so 0 is passed as the style resource.
        TypedArray array = c.obtainStyledAttributes(typedValue.data, attribute);
        // Falls back to 0, which is transparent, if the attribute holds no color.
        color = array.getColor(0, 0);
        // The color is read first because the array must not be used after recycle.
        array.recycle();
        return color;
    }
}
