package zte.com.cn.photoeditor.ui;

/**
 * Layouts of the template and free puzzles, five for each photo count from 2 to 9. A mask is
 * [0] content width, [1] content height, then four shorts per photo: template left, top, width,
 * height; free rotation in degrees, centre x, centre y, longest side.
 */
public class ZteMaskInfo {
    private static final int WIDTH = 640;
    private static final int HEIGHT = 640;
    private static final int GAP = 10;

    /**
     * Cells of each layout as rows separated by "/": a row is its cell count, optionally ":" and
     * its height weight. A leading "|" turns rows into columns.
     */
    private static final String[][] LAYOUTS = {
            {"2", "|2", "1:2/1", "|1:2/1", "1/1:2"},
            {"3", "|3", "1/2", "2/1", "|1/2"},
            {"2/2", "4", "|4", "1/3", "|1/3"},
            {"2/3", "3/2", "|2/3", "1/4", "|3/2"},
            {"3/3", "2/2/2", "1/2/3", "3/2/1", "|1/2/3"},
            {"3/4", "4/3", "2/3/2", "1/3/3", "|3/4"},
            {"4/4", "2/2/2/2", "3/2/3", "1/3/4", "|3/2/3"},
            {"3/3/3", "2/3/4", "4/3/2", "4/1/4", "|2/3/4"},
    };

    public static short[] getTemplateMask(int count, int index) {
        // Only photo counts 2..9 and layouts 0..4 exist. Anything else gives null.
        if (count < 2 || count > 9 || index < 0 || index > 4) {
            return null;
        }
        // The cell counts in each layout string add up to its photo count, because cells fills
        // exactly count slots.
        return cells(LAYOUTS[count - 2][index], count);
    }

    /**
     * The template cells of the same layout, each photo centred in its cell, as long as the cell's
     * short side (or half its long side) and turned by a few degrees that change with the layout.
     */
    public static short[] getFreeMask(int count, int index) {
        short[] mask = getTemplateMask(count, index);
        if (mask == null) {
            return null;
        }
        for (int i = 0; i < count; i++) {
            int p = 2 + i * 4;
            // The template values are read before the slot is overwritten with the free values.
            int left = mask[p];
            int top = mask[p + 1];
            int w = mask[p + 2];
            int h = mask[p + 3];
            // Gives -1, 0 or 1 times 5 + 3 * index degrees. For example, photo 0 of layout 2 turns
            // by 11 and layout 4 reaches 17.
            mask[p] = (short) (((i + index) % 3 - 1) * (5 + 3 * index));
            mask[p + 1] = (short) (left + w / 2);
            mask[p + 2] = (short) (top + h / 2);
            // For example, a 300x145 cell gives max(145, 150) = 150.
            mask[p + 3] = (short) Math.max(Math.min(w, h), Math.max(w, h) / 2);
        }
        return mask;
    }

    private static short[] cells(String layout, int count) {
        boolean columns = layout.startsWith("|");
        String[] rows = (columns ? layout.substring(1) : layout).split("/");
        short[] mask = new short[2 + count * 4];
        mask[0] = WIDTH;
        mask[1] = HEIGHT;
        // across is the side the rows stack along, along the side their cells share
        int across = columns ? WIDTH : HEIGHT;
        // For rows, across is the height and along the width; for a leading "|" the two swap.
        int along = columns ? HEIGHT : WIDTH;
        int weights = 0;
        for (String row : rows) {
            weights += weight(row);
        }
        // rows + 1 gaps, edges included. For example, "1/2" leaves 640 - 30 = 610, so each row is
        // 305 high.
        int free = across - GAP * (rows.length + 1);
        float start = GAP;
        int p = 2;
        for (String row : rows) {
            int cells = Integer.parseInt(row.split(":")[0]);
            // Height by weight: "1:2/1" splits 610 into 406.7 and 203.3.
            float size = 1.0f * free * weight(row) / weights;
            float cell = 1.0f * (along - GAP * (cells + 1)) / cells;
            for (int c = 0; c < cells; c++) {
                // Both edges are rounded from the running float position, so rounding never adds
                // up and the gaps stay even.
                int a = Math.round(start);
                int b = Math.round(GAP + c * (cell + GAP));
                int as = Math.round(start + size) - a;
                int bs = Math.round(GAP + c * (cell + GAP) + cell) - b;
                // a runs across the stacking direction: y for rows, x for columns.
                mask[p] = (short) (columns ? a : b);
                mask[p + 1] = (short) (columns ? b : a);
                mask[p + 2] = (short) (columns ? as : bs);
                mask[p + 3] = (short) (columns ? bs : as);
                p += 4;
            }
            start += size + GAP;
        }
        return mask;
    }

    private static int weight(String row) {
        String[] parts = row.split(":");
        return parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
    }
}
