import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Java arrays are int-indexed, so larger files give null.
 */
public final class FileUtils
{
    public static final String fileSeparator = System.getProperty("file.separator");

    public static boolean exists(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Creates one level only, so the parent must exist. Returns false both if the directory
     * already exists and if mkdir fails.
     */
    public static boolean makeDirectory(String path)
    {
        File dir = new File(path);
        if (!dir.exists()) return dir.mkdir();
        else return false;
    }

    /**
     *
     * @return fileName itself if it is an existing directory, else its parent directory WITHOUT trailing file separator,
     *         "." for a plain file name
     */
    public static final String getParentDirectory(String fileName)
    {
        if (fileName == null) return null;
        boolean isDirectory = false;

        String path = fileName;
        if (path != null)
        {
            // The trailing separator is dropped only for the directory test. An existing directory
            // is returned as passed; otherwise "a/b/c.txt" gives "a/b".
            if (path.endsWith(fileSeparator)) path = path.substring(0, path.length() - fileSeparator.length());
            File f = new File(path);
            isDirectory = f.exists() && f.isDirectory();
        }

        if (isDirectory) return fileName;

        int ix = fileName.lastIndexOf(File.separator);
        if (ix >= 0) return fileName.substring(0, ix);
        else return ".";
    }

    /**
     *
     * @return file name with extension
     */
    public static final String getFileName(String fileName)
    {
        if (fileName == null) return null;
        // "a/b/c.txt" gives "c.txt"; a trailing separator gives "".
        int ix = fileName.lastIndexOf(FileUtils.fileSeparator);
        if (ix >= 0) return fileName.substring(ix + 1);
        else return fileName;
    }

    /**
     * @return fileName without extension and parent directory
     * @see java.io.File#getName()
     */
    public static final String getBaseName(String fileName)
    {
        String withExt = getFileName(fileName);
        if (withExt == null) return null;

        // "x.tar.gz" gives "x.tar"; ".rc" gives "".
        int ix = withExt.lastIndexOf('.');
        return ix >= 0 ? withExt.substring(0, ix) : withExt;
    }

    /**
     * returns a file name with extension appended
     * - if none exists and ext is not null
     * - if different from existing extension
     */
    public static final String withExtension(String fileName, String ext)
    {
        if (ext != null)
        {
            int ix = fileName.lastIndexOf('.');
            // A dot at index 0 or at the end counts as no extension. Only the old extension is
            // lower-cased, so pass ext in lower case: "a.MID" stays, "a.wav" becomes "a.wav.mid".
            boolean needsExt = ix <= 0 || ix >= fileName.length() - 1;
            if (needsExt || !fileName.substring(ix + 1).toLowerCase().equals(ext))
            {
                fileName = fileName + "." + ext;
            }
        }
        return fileName;
    }

    /**
     *
     * @return false if fileName does not exist
     */
    public static final boolean deleteFile(String fileName)
    {
        File file = new File(fileName);
        // true means the file existed; the result of delete is not passed on.
        if (file.exists())
        {
            file.delete();
            return true;
        }
        return false;
    }

    /**
     *
     * @return content of fileName or null on error
     */
    public static final byte[] readFile(String fileName)
    {
        File file = new File(fileName);
        if (!file.exists()) return null;

        long fileSize = 0;
        if (fileName != null)
        {
            File f = new File(fileName);
            if (f.exists()) fileSize = f.length();
            else DebugUtil.log("fileSize() request for nonexistent file : " + fileName);
        }
        // Java arrays are int-indexed, so larger files give null.
        if (fileSize > Integer.MAX_VALUE) return null;

        try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
        {
            byte[] buffer = new byte[(int) fileSize];
            raf.read(buffer);
            return buffer;
        }
        catch (IOException e)
        {
            ShruthiWaveGen.logMessage("FTBS.readFile(" + fileName + ") error : " + e.toString());
            return null;
        }
    }

    /**
     * Writes all bytes of data - overwrites existing files!
     * offset and length are not used.
     * @param fileName file to write data to
     * @param data content to be written
     * @return true unless an I/O error occurred
     */
    public static final boolean writeFile(String fileName, byte[] data, int offset, int length)
    {
        File file = new File(fileName);
        // "rw" mode does not truncate, so an existing file is deleted first. Otherwise old bytes
        // beyond the new data would remain.
        if (file.exists()) file.delete();
        else FileUtils.makeDirectory(FileUtils.getParentDirectory(fileName));

        try (RandomAccessFile raf = new RandomAccessFile(file, "rw"))
        {
            int inc = data.length;
            if (inc > 0) raf.write(data, 0, inc);
            return true;
        }
        catch (IOException ex)
        {
            ShruthiWaveGen.logMessage("FTBS.writeFile(" + fileName + ") error : " + ex.toString());
        }
        return false;
    }

}
