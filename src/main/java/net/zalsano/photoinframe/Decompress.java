/*
 * Downloads a file from a URL and unpacks a zip archive into the app's private storage, both as
 * stateless static helpers. download streams the response body into out_path under the last path
 * segment of the URL and returns the file's absolute path, or "" on failure. unzip extracts each
 * entry of an archive into the files directory under an app_id subfolder, recreating its folders
 * and skipping entries whose resolved path falls outside that subfolder. It deletes the archive
 * once every entry is written and reports success as true or false.
 */
package net.zalsano.photoinframe;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Decompress {

    public static String download(String _Url, String out_path){

        int count;
        InputStream input = null;
        FileOutputStream fout = null;
        try {
            URL reference = new URL( _Url );
            // Resolving an absolute spec against a URL built from that same spec gives back the
            // same URL, so fullUrl is the string form of _Url.
            String fullUrl = new URL( reference, _Url ).toString();
            URL url = new URL(fullUrl);
            // A malformed _Url throws MalformedURLException above, and a failed connection throws
            // IOException; both end in the "" return below.
            URLConnection conexion = url.openConnection();
            conexion.connect();

            // download the file
            input = conexion.getInputStream();
            {
                File theFolder = new File(out_path);
                theFolder.mkdirs();
                String filename = fullUrl.substring(fullUrl.lastIndexOf("/")+1);
                File theFile = new File(out_path, filename);
                // createNewFile returns false when the file already exists; the FileOutputStream
                // below then truncates and overwrites it.
                theFile.createNewFile();

                fout = new FileOutputStream(theFile);


                byte data[] = new byte[16384];

                // read returns -1 at end of stream, which ends the loop; each pass writes only the
                // count bytes actually filled.
                while((count = input.read(data)) > 0){
                    fout.write(data, 0, count);
                }

                // The finally block closes both streams again after this return path.
                input.close();
                fout.close();

                return theFile.getAbsolutePath();
            }


        } catch (MalformedURLException e) {
            e.printStackTrace();
            // An empty string is the failure value; on success the caller gets an absolute path
            // instead.
            return "";
        }catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (input != null) input.close();
                if (fout != null) fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false on the first IOException, leaving earlier entries on disk and the archive in
     * place.
     */
    public static Boolean unzip(String file_path, android.content.Context context, String app_id){

        int count;
        ZipFile zip = null;
        FileOutputStream fout = null;

        try {
            Log.i("file_path", "file_path" + file_path);
            zip = new ZipFile(file_path);

            Enumeration zipFileEntries = zip.entries();

            // Process each entry

            while (zipFileEntries.hasMoreElements())

            {
                // grab a zip file entry

                ZipEntry entry = (ZipEntry) zipFileEntries.nextElement();

                InputStream fin = zip.getInputStream(entry);

                String currentEntry = entry.getName();

                // Every entry lands under <filesDir>/<app_id>, so each app_id gets its own folder.
                File baseDir = new File(context.getFilesDir().getAbsolutePath()+"/"+app_id);
                File destFile = new File(baseDir, currentEntry);

                // Canonical paths resolve ".." and symlinks, so an entry named "../x.png" becomes
                // <filesDir>/x.png, which lacks the base prefix and is skipped. An entry that
                // resolves to the base folder itself also fails the check, because the prefix
                // includes the trailing separator.
                String filename = destFile.getCanonicalPath();
                String basePath = baseDir.getCanonicalPath();
                if (!filename.startsWith(basePath + File.separator)) {
                    fin.close();
                    continue;
                }
                // A folder entry, such as "inner/", becomes a folder for the entries under it.
                if (entry.isDirectory()) {
                    destFile.mkdirs();
                    fin.close();
                    continue;
                }

                // The split assumes "/" as separator. For example, ".../files/pack1/img/a.png"
                // gives newPath "a.png" and a filename of ".../files/pack1/img".
                String newPath = filename.substring(filename.lastIndexOf("/")+1);
                filename = filename.substring(0, filename.lastIndexOf("/"));

                File destinationParent = new File(filename);

                // Creates any missing parent folders, since an archive may list a file before, or
                // without, its folder entry.
                destinationParent.mkdirs();


                File theFile = new File(filename, newPath);
                theFile.createNewFile();

                Log.i("outputfile", "file:"+theFile.getAbsolutePath());
                Log.i("outputfile", "filename:"+newPath);
                // fout is replaced for each entry; the finally block only ever sees the stream of
                // the last entry.
                fout = new FileOutputStream(theFile);


                byte data[] = new byte[16384];

                while((count = fin.read(data)) > 0){
                    fout.write(data, 0, count);
                }

                fin.close();
                fout.close();

            }

            // The archive is deleted only after the loop finishes without an exception.
            File theZipFile = new File(file_path);
            theZipFile.delete();

        }catch (IOException e){
            e.printStackTrace();
            return false;
        } finally {
            // Closing the archive also closes the entry stream it handed out.
            try {
                if (fout != null) fout.close();
                if (zip != null) zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return true;
    }
}
