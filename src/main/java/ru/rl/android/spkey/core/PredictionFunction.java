/*
 * Keeps a grid of long counters and maps any point inside a rectangle onto one cell by scaling its
 * offset from the rectangle's top-left corner to the grid size. get reads the counter of that cell
 * and register adds one to it, so both depend on the same mapping and the same table. save writes
 * the table as text and load replaces it with the parsed rows, which can change its size. Each
 * call reads the current table size, so a loaded table takes effect at once.
 */
package ru.rl.android.spkey.core;

import android.graphics.Rect;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import ru.rl.android.spkey.core.log.Logger;

public class PredictionFunction {
    /**
     * Starts as 27 rows of 27 counts. Rows are indexed by vertical position and columns by
     * horizontal position. The table is replaced as a whole by load and changed cell by cell by
     * register.
     */
    private long[][] predictionFunctionTable = new long[][]{
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,},
            {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,},
            {0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 6, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0,},
            {0, 0, 0, 0, 0, 1, 2, 3, 4, 7, 9, 11, 12, 13, 12, 11, 9, 7, 5, 3, 2, 1, 0, 0, 0, 0, 0,},
            {0, 0, 0, 0, 1, 2, 3, 6, 9, 13, 18, 22, 25, 26, 25, 22, 18, 14, 9, 6, 3, 2, 1, 0, 0, 0, 0,},
            {0, 0, 0, 1, 2, 3, 6, 11, 17, 25, 34, 42, 48, 50, 48, 42, 34, 26, 18, 11, 6, 3, 2, 1, 0, 0, 0,},
            {0, 0, 1, 1, 3, 6, 11, 19, 30, 44, 59, 72, 82, 86, 83, 73, 60, 45, 31, 19, 11, 6, 3, 1, 1, 0, 0,},
            {0, 0, 1, 2, 4, 9, 17, 30, 47, 69, 93, 115, 131, 137, 132, 117, 95, 71, 49, 31, 18, 10, 5, 2, 1, 0, 0,},
            {0, 0, 1, 3, 7, 13, 25, 44, 69, 101, 137, 169, 192, 201, 193, 171, 139, 104, 71, 45, 26, 14, 7, 3, 1, 0, 0,},
            {0, 1, 2, 4, 9, 18, 34, 59, 93, 137, 184, 228, 259, 271, 260, 230, 187, 140, 96, 61, 35, 19, 9, 4, 2, 1, 0,},
            {0, 1, 2, 5, 11, 22, 42, 72, 115, 169, 228, 282, 320, 335, 322, 285, 232, 173, 119, 75, 44, 23, 11, 5, 2, 1, 0,},
            {0, 1, 2, 6, 12, 25, 48, 82, 131, 192, 259, 320, 365, 381, 367, 324, 263, 197, 135, 85, 50, 26, 13, 6, 2, 1, 0,},
            {0, 1, 2, 6, 13, 26, 50, 86, 137, 201, 271, 335, 381, 399, 384, 339, 276, 206, 141, 89, 52, 28, 14, 6, 3, 1, 0,},
            {0, 1, 2, 6, 12, 25, 48, 83, 132, 193, 260, 322, 367, 384, 369, 326, 265, 198, 136, 86, 50, 27, 13, 6, 2, 1, 0,},
            {0, 1, 2, 5, 11, 22, 42, 73, 117, 171, 230, 285, 324, 339, 326, 288, 234, 175, 120, 76, 44, 24, 12, 5, 2, 1, 0,},
            {0, 1, 2, 4, 9, 18, 34, 60, 95, 139, 187, 232, 263, 276, 265, 234, 190, 142, 98, 62, 36, 19, 9, 4, 2, 1, 0,},
            {0, 0, 1, 3, 7, 14, 26, 45, 71, 104, 140, 173, 197, 206, 198, 175, 142, 106, 73, 46, 27, 14, 7, 3, 1, 1, 0,},
            {0, 0, 1, 2, 5, 9, 18, 31, 49, 71, 96, 119, 135, 141, 136, 120, 98, 73, 50, 32, 18, 10, 5, 2, 1, 0, 0,},
            {0, 0, 1, 1, 3, 6, 11, 19, 31, 45, 61, 75, 85, 89, 86, 76, 62, 46, 32, 20, 12, 6, 3, 1, 1, 0, 0,},
            {0, 0, 0, 1, 2, 3, 6, 11, 18, 26, 35, 44, 50, 52, 50, 44, 36, 27, 18, 12, 7, 4, 2, 1, 0, 0, 0,},
            {0, 0, 0, 0, 1, 2, 3, 6, 10, 14, 19, 23, 26, 28, 27, 24, 19, 14, 10, 6, 4, 2, 1, 0, 0, 0, 0,},
            {0, 0, 0, 0, 0, 1, 2, 3, 5, 7, 9, 11, 13, 14, 13, 12, 9, 7, 5, 3, 2, 1, 0, 0, 0, 0, 0,},
            {0, 0, 0, 0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 6, 6, 5, 4, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0,},
            {0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0,},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,}
    };

    public PredictionFunction() {
    }

    /**
     * Passes the Rect's left, top, right and bottom edges to the coordinate overload.
     */
    public double get(Rect area, int x, int y) {
        return get(area.left, area.top, area.right, area.bottom, x, y);
    }

    /**
     * The size is taken as edge minus origin.
     */
    public double get(int areaX, int areaY, int areaRight, int areaBottom, int x, int y) {
        // Stays 0 for any point outside the area or any index that fails the bounds checks below.
        double res = 0;
        int dx = x - areaX;
        int dy = y - areaY;
        int areaIntWidth = areaRight - areaX;
        int areaIntHeight = areaBottom - areaY;
        // Right and bottom edges are exclusive. A zero or negative width or height fails this
        // test, so the divisions below never divide by zero.
        if (dx >= 0 && dx < areaIntWidth && dy >= 0 && dy < areaIntHeight) {
            int tableHeight = predictionFunctionTable.length;
            // Column count is taken from row 0 only, so a loaded table with shorter rows is caught
            // by the column check below.
            int tableWidth = predictionFunctionTable[0].length;
            // Integer scaling, for example with area (0,0)-(100,54) and point (50,20): row =
            // 20*27/54 = 10 and column = 50*27/100 = 13, which reads table[10][13] = 271.
            final int tableRow = (dy * tableHeight) / areaIntHeight;
            final int tableColumn = (dx * tableWidth) / areaIntWidth;
            if (tableRow >= 0 && tableRow < predictionFunctionTable.length) {
                if (tableColumn >= 0 && tableColumn < predictionFunctionTable[tableRow].length) {
                    res = predictionFunctionTable[tableRow][tableColumn];
                } else {
                    Logger.error("Prediction function row #" + tableRow + " does'nt contains column #" + tableColumn);
                }
            } else {
                Logger.error("Prediction function does'nt contains row #" + tableRow);
            }
        }
        return res;
    }

    public void register(Rect area, int x, int y) {
        register(area.left, area.top, area.right, area.bottom, x, y);
    }

    /**
     * Uses the same bounds test and cell mapping as get, so a point counted here is the point
     * whose cell get later returns. Points outside the area are ignored without a log.
     */
    public void register(int areaX, int areaY, int areaRight, int areaBottom, int x, int y) {
        int dx = x - areaX;
        int dy = y - areaY;
        int areaIntWidth = areaRight - areaX;
        int areaIntHeight = areaBottom - areaY;
        if (dx >= 0 && dx < areaIntWidth && dy >= 0 && dy < areaIntHeight) {
            int tableHeight = predictionFunctionTable.length;
            int tableWidth = predictionFunctionTable[0].length;
            final int tableRow = (dy * tableHeight) / areaIntHeight;
            final int tableColumn = (dx * tableWidth) / areaIntWidth;
            if (tableRow >= 0 && tableRow < predictionFunctionTable.length) {
                if (tableColumn >= 0 && tableColumn < predictionFunctionTable[tableRow].length) {
                    // Adds one to the cell's count. Each registered point raises only its own
                    // cell.
                    predictionFunctionTable[tableRow][tableColumn]++;
                } else {
                    Logger.error("Prediction function row #" + tableRow + " does'nt contains column #" + tableColumn);
                }
            } else {
                Logger.error("Prediction function does'nt contains row #" + tableRow);
            }
        }
    }

    /**
     * Writes one text line per row with values in decimal and separated by single spaces. There is
     * no newline after the last row. The writer uses the platform default charset and is flushed
     * but not closed, so the caller still owns and closes the stream.
     */
    public void save(OutputStream os) throws IOException {
        BufferedWriter outWriter = new BufferedWriter(new OutputStreamWriter(os));
        for (int y = 0; y < predictionFunctionTable.length; y++) {
            long[] row = predictionFunctionTable[y];
            for (int x = 0; x < row.length; x++) {
                outWriter.write(String.valueOf(row[x]));
                if (x < row.length - 1) {
                    outWriter.write(' ');
                }
            }
            if (y < predictionFunctionTable.length - 1) {
                outWriter.write('\n');
            }
        }
        outWriter.flush();
    }

    /**
     * Reads lines in the format save writes. The table is replaced only after every line has been
     * parsed, so a token that is not a number throws NumberFormatException and leaves the old
     * table in place.
     */
    public void load(InputStream is) throws IOException {
        BufferedReader inReader = new BufferedReader(new InputStreamReader(is));
        ArrayList<long[]> rows = new ArrayList<long[]>();
        for (String line = inReader.readLine(); line != null; line = inReader.readLine()) {
            // Splitting a line made only of spaces drops the trailing empty strings and gives no
            // elements, so that line takes the warning branch.
            final String[] splitedLine = line.split(" ");
            if (splitedLine.length > 0) {
                // Rows keep their own lengths. Nothing here makes them match each other or the old
                // table.
                long[] row = new long[splitedLine.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = Long.parseLong(splitedLine[i], 10);
                }
                rows.add(row);
            } else {
                Logger.warn("Prediction function table loading:\n\tnull row skiped :\n\t\t" + line);
            }
        }
        if (rows.size() > 0) {
            // Sets a new row count and new row lengths. get and register read these at their next
            // call.
            predictionFunctionTable = rows.toArray(new long[rows.size()][0]);
        } else {
            // With no rows read, the old table stays in place.
            Logger.error("Prediction function table loading failed");
        }
    }
}
