/*
 * Builds a table definition from TableData and turns its serialized specification into an ITable
 * through RemoteTableFactory. It then checks that records and keys survive the wire layout that
 * table defines. The table must exist before Record, Key or deserialize can use it, because record
 * length, index numbers and field numbers all come from it. A second test checks that an overlong
 * value, a bad index and an unset field each raise MiddlewareException.
 */
package com.ralnotro.middleware.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.ralnotro.middleware.StatusCode;
import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;

import router.TableData;

public class TableTest {

    private static TableData tableData() throws MiddlewareException {
        // A header line and two rows. The second row holds a non-ASCII character, so field text is
        // checked beyond plain ASCII.
        return new TableData("quotes", Arrays.asList("Symbol,Name", "IBM,International Business Machines", "ACME,Acme Corp\u00e9"));
    }

    private static ITable create(TableData tableData) throws MiddlewareException {
        MessageBuilder specification = new MessageBuilder();
        // The specification is written into a builder and read back through a validator, which is
        // the same path a remote table takes.
        tableData.serializeSpecification(specification);
        return RemoteTableFactory.getInstance().create(new MessageValidator(specification.getMessage(), specification.getLength()));
    }

    @Test
    public void recordsAndKeysThroughTheTableLayout() throws MiddlewareException {
        TableData tableData = tableData();
        ITable table = create(tableData);
        assertEquals(1, table.getNumberOfIndexes());
        // the first unique index becomes the primary one
        assertEquals(0, ((Table)table).getPrimaryIndexNumber());

        MessageBuilder messageBuilder = new MessageBuilder();
        // This is the layout deserialize expects: a little-endian record count, then for each
        // record a one byte, the record's fixed-length bytes and its little-endian id.
        messageBuilder.appendUInt(tableData.records.size(), MessageHandler.Endian.ENDIAN_LITTLE);
        for (Record record : tableData.records) {
            messageBuilder.appendUByte((short)1);
            messageBuilder.appendBytes(record.get(), 0, table.getRecordLength());
            messageBuilder.appendUInt(record.getId(), MessageHandler.Endian.ENDIAN_LITTLE);
        }
        List<Record> records = new ArrayList<Record>();
        table.deserialize(new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength()), records);
        // Fields are numbered from 1 in header order, so field 1 is Symbol and field 2 is Name.
        // The second record carries id 1.
        assertEquals("IBM", records.get(0).getFieldString(1));
        assertEquals("Acme Corp\u00e9", records.get(1).getFieldString(2));
        assertEquals(1, records.get(1).getId());

        Key key = new Key();
        // The key takes its layout from index 0, the table's only index. It must come back with
        // the same field value after a serialize and a deserialize.
        key.initialize(table, 0);
        key.setField(1, "ACME");
        messageBuilder = new MessageBuilder();
        key.serialize(messageBuilder);
        Key back = new Key();
        back.deserialize(table, new MessageValidator(messageBuilder.getMessage(), messageBuilder.getLength()));
        assertEquals("ACME", back.getFieldString(1));
    }

    @Test
    public void badValuesAreRefused() throws MiddlewareException {
        ITable table = create(tableData());
        Record record = new Record();
        record.initialize(table);
        // Sixty-five characters are more than field 1 accepts, so setField refuses them with
        // INVALID_LENGTH.
        char[] tooLong = new char[65];
        Arrays.fill(tooLong, 'x');
        try {
            record.setField(1, new String(tooLong));
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_INVALID_LENGTH, e.getStatusCode());
        }
        try {
            // Index 1 is past the single index this table has.
            table.getIndex(1);
            fail();
        } catch (MiddlewareException e) {
            assertEquals(StatusCode.STATUS_CODE_INVALID_INDEX, e.getStatusCode());
        }
        try {
            record.getFieldString(2);
            fail();
        } catch (MiddlewareException e) {
            // an undefined field of a managed record
        }
    }
}
