/*
 * Accepts files whose extension matches one given extension, compared without regard to case, for
 * both Swing file choosers and java.io directory listings. Both accept methods take the extension
 * after the last dot. The chooser overload also lets directories through, and the listing overload
 * also lets extension-less names through when the filter extension is empty.
 */
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

public final class ExtensionFileFilter extends FileFilter implements FilenameFilter
{
    private String  extension;


    public ExtensionFileFilter(String extension)
    {
        // Stored lowercased so that both accept methods can compare against a lowercased file
        // extension with plain equals.
        this.extension = extension.toLowerCase();
    }


    public final boolean accept(File f)
    {
        String      thisExt = null;
        String      fName;
        int         dotPos;

        // Directories pass regardless of name, so a chooser can still show folders to open.
        if (f.isDirectory())
            return true;

        // get filename
        fName = f.getName();
        // A dot at index 0 or at the end yields no extension, so ".profile" and "take." are
        // rejected, while "Loop.WAV" gives "wav".
        dotPos = fName.lastIndexOf('.');

        // get extension of file
        if ((dotPos > 0) && (dotPos < fName.length() - 1))
            thisExt = fName.substring(dotPos + 1).toLowerCase();

        if (thisExt != null)
            return(thisExt.equals(extension));
        else
            return(false);
    }

    
    /**
     * Unlike the File overload, this one does no directory check and sees only the bare name.
     */
    public final boolean accept(File dir, String name)
    {
        String      thisExt = null;
        String      fName;
        int         dotPos;

        // get filename
        fName = name;
        dotPos = fName.lastIndexOf('.');

        // get extension of file
        if ((dotPos > 0) && (dotPos < fName.length() - 1))
            thisExt = fName.substring(dotPos + 1).toLowerCase();

        // A name without extension is accepted here when the filter extension is empty, whereas
        // the File overload rejects it.
        if (thisExt != null)
            return(thisExt.equals(extension));
        else if ((extension == null) || ((extension != null) && (extension.length() == 0)))
            return(true);
        else
            return(false);
    }


    public final String getDescription()
    {
        // Shown by the chooser, e.g. "*.wav" for a filter built from "WAV".
        return "*." + extension;
    }
}
