/*
 * Writes reports to an .xls workbook with the jxl library: a sheet of expenses and incomes from
 * report[0] and, when a second report is passed, a sheet of transfers. For each sheet, createLabel
 * first builds the two cell formats kept in fields and writes header row 0. createContent then
 * writes one row per transaction from row 1 down. addNumber and addLabel read those format fields,
 * so they depend on createLabel having run first.
 */
package ir.pritevel.khaneyema;

import android.content.Context;
import android.text.TextUtils;

import ir.pritevel.khaneyema.model.Report;
import ir.pritevel.khaneyema.model.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import jxl.CellView;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ExcelBuilder {

    private WritableCellFormat times;
    private WritableCellFormat timesBoldUnderline;

    public void build(Context context, Report[] report, File dest) throws IOException, WriteException {

        WorkbookSettings ws = new WorkbookSettings();
        ws.setLocale(new Locale("en", "EN"));
        WritableWorkbook workbook = Workbook.createWorkbook(dest, ws);
        String[] headers = context.getResources().getStringArray(R.array.report_headers);
        workbook.createSheet(context.getString(R.string.expense_and_income), 0);
        WritableSheet excelSheet = workbook.getSheet(0);
        createLabel(excelSheet, headers);
        createContent(excelSheet, report[0]);

        // Reports past index 1 are not written.
        if (report.length > 1) {
            headers = context.getResources().getStringArray(R.array.transfer_report_headers);
            workbook.createSheet(context.getString(R.string.amount_transfer), 1);
            excelSheet = workbook.getSheet(1);
            createLabel(excelSheet, headers);
            createContent(excelSheet, report[1]);
        }
        // write() produces the file contents and must come before close().
        workbook.write();
        workbook.close();
    }

    private void createLabel(WritableSheet sheet, String[] headers) throws WriteException {
        WritableFont times10pt = new WritableFont(WritableFont.ARIAL, 10);
        times = new WritableCellFormat(times10pt);
        times.setWrap(true);

        WritableFont times10ptBoldUnderline = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false);
        timesBoldUnderline = new WritableCellFormat(times10ptBoldUnderline);
        timesBoldUnderline.setWrap(true);

        CellView cv = new CellView();
        cv.setFormat(times);
        cv.setFormat(timesBoldUnderline);
        cv.setAutosize(true);

        int i = 0;
        for (String s : headers) {
            addCaption(sheet, i++, 0, s);
        }
    }

    private void createContent(WritableSheet sheet, Report report) throws WriteException, RowsExceededException {
        // n is both the sheet row and the serial number in column 0, so the first data row sits
        // right below the headers and is numbered 1.
        int n = 1;

        for (int i = 0; i < report.transactions.size(); i++) {
            Transaction transaction = report.transactions.get(i);
            // A transaction with id 0 stands for a group: its rows come from subTransactions at
            // the same index, one per sub-item, and the group itself gets no row. For example, a
            // group of 3 followed by one plain transaction fills rows 1 to 4.
            if (transaction.getId() == 0)  {
                for (int j = 0; j < report.subTransactions.get(i).size(); j++) {
                    appendTransaction(sheet, report.subTransactions.get(i).get(j), n++);
                }
            } else {
                appendTransaction(sheet, transaction, n++);
            }
        }
    }

    /**
     * Expense and income rows fill columns 0 serial, 1 date, 2 parent account or category, 3
     * category or "-", 4 bank, 5 expense, 6 income, 7 description.
     */
    private void appendTransaction(WritableSheet sheet, Transaction transaction, int n) throws WriteException {
        if (transaction.getType() == Transaction.TYPE_TRANSFER) {
            appendTransferTransaction(sheet, transaction, n);
            return;
        }
        addNumber(sheet, 0, n, n);
        addLabel(sheet, 1, n, transaction.getDate().toFullString());
        // With a parent name, column 2 holds the parent and column 3 the category; without one,
        // column 2 holds the category and column 3 holds "-".
        addLabel(sheet, 2, n, TextUtils.isEmpty(transaction.destAccountParentName)? transaction.getCategory().getName():
                transaction.destAccountParentName);
        addLabel(sheet, 3, n, TextUtils.isEmpty(transaction.destAccountParentName)? "-":transaction.getCategory().getName());
        addLabel(sheet, 4, n, transaction.getBank().getName());
        // The amount goes in column 5 or 6 by type, with 0 in the other; any other type gets 0 in
        // both. Amounts are written in rial.
        if (transaction.getType() == Transaction.TYPE_EXPENSE) {
            addNumber(sheet, 5, n, transaction.getAmount().getRial());
            addNumber(sheet, 6, n, 0D);
        } else if (transaction.getType() == Transaction.TYPE_INCOME) {
            addNumber(sheet, 5, n, 0D);
            addNumber(sheet, 6, n, transaction.getAmount().getRial());
        } else {
            addNumber(sheet, 5, n, 0D);
            addNumber(sheet, 6, n, 0D);
        }
        addLabel(sheet, 7, n, !TextUtils.isEmpty(transaction.getDescription())? transaction.getDescription():"");
    }

    /**
     * Transfer rows use only columns 0 to 4: serial, date, source account, destination account and
     * the amount in rial.
     */
    private void appendTransferTransaction(WritableSheet sheet, Transaction transaction, int n) throws WriteException {
        addNumber(sheet, 0, n, n);
        addLabel(sheet, 1, n, transaction.getDate().toFullString());
        addLabel(sheet, 2, n, transaction.getSourceAccount().getName());
        addLabel(sheet, 3, n, transaction.getDestinationAccount().getName());
        addNumber(sheet, 4, n, transaction.getAmount().getRial());
    }

    /**
     * Header cells use the bold, wrapping format; all other cells use the plain one.
     */
    private void addCaption(WritableSheet sheet, int column, int row, String s) throws RowsExceededException,
            WriteException {
        Label label;
        label = new Label(column, row, s, timesBoldUnderline);
        sheet.addCell(label);
    }

    private void addNumber(WritableSheet sheet, int column, int row, double integer) throws WriteException,
            RowsExceededException {
        jxl.write.Number number;
        number = new jxl.write.Number(column, row, integer, times);
        sheet.addCell(number);
    }

    private void addLabel(WritableSheet sheet, int column, int row, String s) throws WriteException,
            RowsExceededException {
        Label label;
        label = new Label(column, row, s, times);
        sheet.addCell(label);
    }
}
