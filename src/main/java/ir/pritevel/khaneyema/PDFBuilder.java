package ir.pritevel.khaneyema;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.text.TextUtils;

import ir.pritevel.khaneyema.model.Report;
import ir.pritevel.khaneyema.model.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFBuilder {

    // A4 landscape in points; the rows of a page start below its header row.
    private static final int PAGE_WIDTH = 842;
    private static final int PAGE_HEIGHT = 595;
    private static final int MARGIN = 30;
    private static final int ROW_HEIGHT = 20;
    private static final int ROWS_PER_PAGE = (PAGE_HEIGHT - 2 * MARGIN) / ROW_HEIGHT - 1;

    // Relative widths of the report_headers and transfer_report_headers columns.
    private static final int[] WEIGHTS = {1, 3, 3, 3, 3, 3, 3, 5};
    private static final int[] TRANSFER_WEIGHTS = {1, 3, 4, 4, 3};

    private Paint paint;
    private PdfDocument document;
    private PdfDocument.Page page;
    private String[] headers;
    private int[] weights;
    private int row;

    /**
     * Writes the report's rows as ExcelBuilder does, in the same columns, right to left, starting
     * a new page whenever one is full.
     */
    public void build(Context context, Report report, File dest) throws IOException {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typefaces.get(context, "BYekan"));
        paint.setTextSize(10);
        paint.setTextAlign(Paint.Align.RIGHT);

        boolean transfer = report.transaction.getType() == Transaction.TYPE_TRANSFER;
        headers = context.getResources().getStringArray(transfer ? R.array.transfer_report_headers : R.array.report_headers);
        weights = transfer ? TRANSFER_WEIGHTS : WEIGHTS;

        document = new PdfDocument();
        startPage(1);
        int n = 1;
        // A transaction with id 0 is a group whose rows come from subTransactions at the same
        // index, so both lists must stay aligned.
        for (int i = 0; i < report.transactions.size(); i++) {
            Transaction transaction = report.transactions.get(i);
            if (transaction.getId() == 0) {
                for (int j = 0; j < report.subTransactions.get(i).size(); j++) {
                    appendTransaction(report.subTransactions.get(i).get(j), n++);
                }
            } else {
                appendTransaction(transaction, n++);
            }
        }
        document.finishPage(page);

        // writeTo needs the document open; close frees its pages.
        FileOutputStream out = new FileOutputStream(dest);
        document.writeTo(out);
        out.close();
        document.close();
    }

    private void startPage(int number) {
        page = document.startPage(new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, number).create());
        // Every page repeats the headers, in bold like ExcelBuilder's captions.
        row = 0;
        paint.setFakeBoldText(true);
        addRow(headers);
        paint.setFakeBoldText(false);
    }

    private void appendTransaction(Transaction transaction, int n) {
        if (row > ROWS_PER_PAGE) {
            document.finishPage(page);
            startPage(page.getInfo().getPageNumber() + 1);
        }
        // Type 2 uses the transfer layout of five columns instead of eight.
        if (transaction.getType() == Transaction.TYPE_TRANSFER) {
            addRow(String.valueOf(n), transaction.getDate().toFullString(), transaction.getSourceAccount().getName(),
                    transaction.getDestinationAccount().getName(), String.valueOf(transaction.getAmount().getRial()));
            return;
        }
        // Without a parent name the category fills column 2 and column 3 gets "-"; type 0 amounts go
        // in column 5 and type 1 in column 6, as in ExcelBuilder.
        boolean noParent = TextUtils.isEmpty(transaction.destAccountParentName);
        long rial = transaction.getAmount().getRial();
        addRow(String.valueOf(n), transaction.getDate().toFullString(),
                noParent ? transaction.getCategory().getName() : transaction.destAccountParentName,
                noParent ? "-" : transaction.getCategory().getName(),
                transaction.getBank().getName(),
                String.valueOf(transaction.getType() == Transaction.TYPE_EXPENSE ? rial : 0),
                String.valueOf(transaction.getType() == Transaction.TYPE_INCOME ? rial : 0),
                !TextUtils.isEmpty(transaction.getDescription()) ? transaction.getDescription() : "");
    }

    // Column 0 is at the right edge; each cell clips its text to its own width.
    private void addRow(String... cells) {
        Canvas canvas = page.getCanvas();
        int total = 0;
        for (int weight : weights) total += weight;

        float top = MARGIN + row * ROW_HEIGHT;
        float right = PAGE_WIDTH - MARGIN;
        for (int i = 0; i < cells.length; i++) {
            float width = (PAGE_WIDTH - 2 * MARGIN) * weights[i] / (float) total;
            canvas.save();
            canvas.clipRect(right - width, top, right, top + ROW_HEIGHT);
            canvas.drawText(cells[i], right - 4, top + ROW_HEIGHT - 6, paint);
            canvas.restore();
            right -= width;
        }
        canvas.drawLine(MARGIN, top + ROW_HEIGHT, PAGE_WIDTH - MARGIN, top + ROW_HEIGHT, paint);
        row++;
    }
}
