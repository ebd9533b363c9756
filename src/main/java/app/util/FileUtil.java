/*
 * Helpers for reading, measuring, trimming and choosing files. Readers either load a whole file
 * into memory or go through a stream line by line. keepLastLines and removeLines read every line
 * with a Scanner, filter the lines in memory, then overwrite the file as UTF-8 with "\n" line
 * ends. Most failures are turned into a fallback return value (empty string, 0, -1, null or false)
 * or a log entry; readFileText and countNewlines pass IOException up. trimLogFile chains
 * countNewlines into keepLastLines to cut a log to roughly its later half.
 */
package app.util;

import app.core.log.Logger;
import app.core.utilities.Pref;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Scanner;

import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;

public class FileUtil {

    /**
     * Reads the whole file, Base64-encodes the bytes and returns them as US-ASCII text; if reading
     * fails, the stack trace is printed and an empty string is returned.
     */
    public static final String encodeBase64(File file){
        byte[] bytes = null;
        try {
            bytes = Base64.getEncoder().encode(FileUtils.readFileToByteArray(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(bytes == null) return "";
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * Reads the whole file into memory at once.
     */
    public static String readFileText(String filePath, Charset encoding) throws IOException {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(filePath));
            return new String(encoded, encoding);
        } catch (IOException e) {
            // The unchecked generic cast is erased, so the original IOException is rethrown
            // unchanged; the helper's return type lets this line be written as a throw statement.
            throw sneakyThrow(e);
        }
    }

    public static String readStreamText(InputStream is){
        StringBuilder sb = new StringBuilder();
        // The reader uses the platform default charset, and closing it also closes the given
        // stream. Every line, including the last, gets a "\n", so "a\r\nb" becomes "a\nb\n"; any
        // read error discards partial text and returns an empty string.
        try(BufferedReader br = new BufferedReader(new InputStreamReader(is));) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        }catch(IOException e){
            return "";
        }
        return sb.toString();
    }

    /**
     * Counts lines of length above zero, so a line holding only spaces still counts; the stream is
     * closed on exit, and a read error returns 0.
     */
    public static int countNonEmptyLines(InputStream is){
        int lines = 0;
        try(BufferedReader br = new BufferedReader(new InputStreamReader(is));) {
            String line;
            while ((line = br.readLine()) != null) {
                if(!line.isEmpty())
                    lines++;
            }
        }catch(IOException e){
            return 0;
        }
        return lines;
    }

    public static File chooseFile(Stage primaryStage, String windowTitle, String description, String extension) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(windowTitle);
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter(description, extension)
        );

        // The stored folder is used only if it is non-empty and still exists; the stored value
        // must not be null because isEmpty is called on it.
        String initialDir = Pref.getInstance().getLastUsedFileLocation();
        if(!initialDir.isEmpty() && new File(initialDir).exists()){
            fileChooser.setInitialDirectory(new File(initialDir));
        }

        File selectedFile = fileChooser.showOpenDialog(primaryStage);
        if(selectedFile != null){
            // Remembers the chosen file's folder for the next dialog; a cancelled dialog returns
            // null and leaves the preference unchanged.
            if(selectedFile.getParent() != null)
                Pref.getInstance().setLastUsedFileLocation(selectedFile.getParent());
        }
        return selectedFile;
    }


    public static String formatFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // The number of whole powers of 1024 in size picks the unit. Example: for 1536,
        // log10(1536)/log10(1024) is about 1.06, which truncates to 1, and 1536/1024 gives "1.5
        // KB". For 999 it gives 0 and "999 B".
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));

        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static void trimLogFile(String filePath) {
        try {
            keepLastLines(countNewlines(filePath)/2, filePath);
        }catch(Exception ignored) {}
    }

    /**
     * Drops the first lines + 1 lines, because the counter starts at 0 and must exceed lines, then
     * appends a marker line. For example, with lines = 2, lines 0 to 2 are dropped and line 3 is
     * the first kept. The file is read and rewritten as UTF-8.
     */
    public static void keepLastLines(int lines, String filePath) {
        try {
            int lineNumberCounter = 0;
            File file = new File(filePath);
            //text is read
            Scanner scanner = new Scanner(file, "UTF-8");
            ArrayList<String> textList = new ArrayList<String>();
            String line;
            while(scanner.hasNextLine()) {
                line = scanner.nextLine();
                // The counter is compared before it is incremented, which is why lines + 1 leading
                // lines are dropped.
                if(lineNumberCounter>lines) {
                    textList.add(line);
                }
                lineNumberCounter++;
            }

            // The marker is appended even when no line was kept, so an empty or one-line log ends
            // up holding only the marker.
            textList.add("*** Log file has been sanitized... ***");
            scanner.close();
            //text is over written to actual file
            FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8);
            // Opening the FileWriter without append truncates the file, so the kept lines fully
            // replace the old content.
            for(String string : textList){
                writer.write(string + "\n");
            }
            writer.close();
            textList.clear();
        }catch(Exception e) {
            Logger.getInstance().logError("File Input/Output", "Cannot reduce text file in half");
        }
    }

    public static int countNewlines(String filePath)
            throws IOException {
        InputStream is = new BufferedInputStream(new FileInputStream(filePath));
        try {
            byte[] buffer = new byte[1024];

            // An empty file returns 0 at once; any file with content but no '\n' returns 1 further
            // down.
            int readChars = is.read(buffer);
            if (readChars == -1) {
                return 0;
            }
            int count = 0;
            // full chunks first, then the remaining partial reads
            while (readChars == 1024) {
                for (int i = 0; i < 1024; ) {
                    if (buffer[i++] == '\n') {
                        ++count;
                    }
                }
                readChars = is.read(buffer);
            }
            // A read can return fewer than 1024 bytes before the end, so this loop keeps reading
            // until -1. Example: 2500 bytes read as 1024, 1024 and 452 are handled by two passes
            // of the loop above and one pass here.
            while (readChars != -1) {
                System.out.println(readChars);
                for (int i = 0; i < readChars; ++i) {
                    if (buffer[i] == '\n') {
                        ++count;
                    }
                }
                readChars = is.read(buffer);
            }
            is.close();
            return count == 0 ? 1 : count;
        } finally {
            is.close();
        }
    }

    public static int countLines(String fileLocation) {
        try {
            File file = new File(fileLocation);
            // The overload without a charset uses the platform default; an unreadable file returns
            // -1.
            List<String> lines = FileUtils.readLines(file);
            return lines.size();
        } catch (IOException e) {
            return -1;
        }
    }


    public static String readLineAt(String fileLocation, int lineNumber) {
        try {
            File file = new File(fileLocation);
            List<String> lines = FileUtils.readLines(file, StandardCharsets.UTF_8);
            // lineNumber is 1-based, and a number past the last line returns null. Example: for a
            // 3-line file, 4 gives null and 3 gives index 2.
            if (lines.size() < lineNumber) return null;
            // Numbers at or below zero are clamped to index 0, so they return the first line.
            int lineIndex = Math.min(lines.size() - 1, Math.max(0, lineNumber - 1));
            return lines.get(lineIndex);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // true when the file is missing or cannot be opened for appending
    public static boolean isMissingOrLocked(File file){
        if(!file.exists()){
            return true;
        }
        try
        {
            // Append mode opens the file without truncating it, and the stream is closed at once
            // without writing.
            new FileOutputStream(file, true).close();
        }
        catch (FileNotFoundException e)
        {
            // FileOutputStream reports a file it cannot open, such as a directory or one without
            // write access, with this exception, so it counts as locked.
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
        return false;
    }


    /**
     * Removes lines lineFrom to lineTo, 1-based and inclusive, then rewrites the file; it returns
     * false and logs on any exception.
     */
    public static boolean removeLines(String fileLocation, int lineFrom, int lineTo) {
        try {
            int lineNumberCounter = 0;
            File file = new File(fileLocation);
            //text is read
            Scanner scanner = new Scanner(file, StandardCharsets.UTF_8);
            ArrayList<String> textList = new ArrayList<String>();
            String line;
            while(scanner.hasNextLine()) {
                lineNumberCounter++;
                line = scanner.nextLine();
                if((lineNumberCounter>lineTo || lineNumberCounter < lineFrom)) {
                    textList.add(line);
                }
            }

            scanner.close();
            //text is over written to actual file
            FileWriter writer = new FileWriter(file, StandardCharsets.UTF_8);
            for(String string : textList){
                writer.write(string + "\n");
            }
            writer.close();
            textList.clear();
            return true;
        }catch(Exception e) {
            Logger.getInstance().logError("File Input/Output", "Could not remove the lines from files: "+e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
