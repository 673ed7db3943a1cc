package ir.pritevel.khaneyema;

import android.content.Context;

import ir.pritevel.khaneyema.database.Database;
import ir.pritevel.khaneyema.database.ORMAccount;
import ir.pritevel.khaneyema.database.ORMTransaction;
import ir.pritevel.khaneyema.model.Account;
import ir.pritevel.khaneyema.model.Report;
import ir.pritevel.khaneyema.model.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfDocument.class, ShadowPdfDocument.ShadowPage.class})
public class PDFBuilderTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private void save(int type, long source, long dest, long rial) throws Exception {
        Transaction t = new Transaction(type);
        t.setAmount(new Price(rial, Price.rial));
        t.setSourceAccount(DataLayerTest.account(source));
        t.setDestinationAccount(DataLayerTest.account(dest));
        new ORMTransaction(ctx, null, t).insert();
    }

    // Loads the report as ReportActivity's loader does, writes it, and returns the PDF's pages.
    private String[] export(int type) throws Exception {
        Report report = new Report(type, 2);
        ORMTransaction orm = new ORMTransaction(null, Database.getInstance(ctx).getReadableDatabase(), report.transaction);
        orm.setIds(report.bankAccIds, report.categoryAccIds);
        report.setTransactions(orm.select());
        File file = new File(ctx.getFilesDir(), "report.pdf");
        new PDFBuilder().build(ctx, report, file);

        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(pdf.startsWith("%PDF"));
        String[] parts = pdf.split("/Type /Page\\b");
        return Arrays.copyOfRange(parts, 1, parts.length);
    }

    @Test
    public void reportIsWrittenInPagesWithGroupsExpandedAndHeadersOnEachPage() throws Exception {
        Database.mInstance = null;
        Price.theUnit = Price.rial;
        Account bank = new Account();
        bank.setName("بانک ملت");
        bank.setType(2);
        long bankId = new ORMAccount(ctx, null, bank).insert();
        // 30 expenses of one category make one group of 30 rows; with the income, 31 rows fill
        // one page of 25 and part of a second.
        for (int i = 1; i <= 30; i++) save(Transaction.TYPE_EXPENSE, 1, 3, 1000 * i);
        save(Transaction.TYPE_INCOME, 20, 1, 90000);
        save(Transaction.TYPE_TRANSFER, bankId, 1, 40000);

        String[] pages = export(Transaction.TYPE_ALL);
        assertEquals(2, pages.length);
        String[] headers = ctx.getResources().getStringArray(R.array.report_headers);
        for (String page : pages) assertTrue(page.startsWith(" >>\n(" + String.join(") Tj\n(", headers) + ")"));
        String all = pages[0] + pages[1];
        assertTrue(all.contains("(30) Tj") && !all.contains("(32) Tj"));
        assertTrue(all.contains("(خوراک) Tj\n(نان و لبنیات) Tj") && all.contains("(حقوق) Tj\n(-) Tj"));
        assertTrue(all.contains("(0) Tj\n(90000) Tj"));

        pages = export(Transaction.TYPE_TRANSFER);
        assertEquals(1, pages.length);
        assertTrue(pages[0].contains(String.join(") Tj\n(", ctx.getResources().getStringArray(R.array.transfer_report_headers))));
        assertTrue(pages[0].contains("(بانک ملت) Tj\n(" + ctx.getString(R.string.account_khaneyema) + ") Tj\n(40000) Tj"));
    }
}
