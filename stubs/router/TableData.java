/*
 * Part of the stand-in router (see StandInRouter): the table it serves, read from a data file.
 * The first line names the fields, each further line is one row, values separated by commas. Every
 * field is a TextString of up to 64 bytes in a managed table, and the first field is the unique
 * key of index 0. Records are laid out by the middleware's own RemoteTable, built from the very
 * specification sent to clients, so both ends agree on the layout.
 */
package router;

import com.ralnotro.middleware.activbase.MessageBuilder;
import com.ralnotro.middleware.activbase.MessageHandler.Endian;
import com.ralnotro.middleware.activbase.MessageValidator;
import com.ralnotro.middleware.activbase.MiddlewareException;
import com.ralnotro.middleware.database.DatabaseFieldType;
import com.ralnotro.middleware.database.IndexSpecification;
import com.ralnotro.middleware.database.Key;
import com.ralnotro.middleware.database.Record;
import com.ralnotro.middleware.database.RemoteTableFactory;
import com.ralnotro.middleware.database.ITable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableData {
    private static final int MAX_FIELD_LENGTH = 64;

    public final String name;
    public final List<String> fieldNames;
    public final List<String[]> rows = new ArrayList<>();
    public final ITable table;
    public final List<Record> records = new ArrayList<>();

    public TableData(String name, List<String> lines) throws MiddlewareException {
        this.name = name;
        fieldNames = Arrays.asList(lines.get(0).split(","));
        MessageBuilder specification = new MessageBuilder();
        serializeSpecification(specification);
        table = RemoteTableFactory.getInstance().create(new MessageValidator(specification.getMessage(), specification.getLength()));
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty())
                continue;
            String[] row = line.split(",", -1);
            Record record = new Record();
            record.initialize(table);
            for (int i = 0; i < fieldNames.size(); i++)
                record.setField(i + 1, row[i]);
            record.setId(rows.size());
            rows.add(row);
            records.add(record);
        }
    }

    public static TableData read(Path file) throws IOException, MiddlewareException {
        String fileName = file.getFileName().toString();
        return new TableData(fileName.replaceFirst("\\.[^.]*$", ""), Files.readAllLines(file));
    }

    /** The table specification, then its indexes, as RemoteTable.create reads them. */
    public void serializeSpecification(MessageBuilder messageBuilder) throws MiddlewareException {
        messageBuilder.appendUByte((short)1);
        messageBuilder.appendString(name);
        messageBuilder.appendUInt(1, Endian.ENDIAN_LITTLE); // managed
        messageBuilder.appendUInt(0, Endian.ENDIAN_LITTLE); // properties
        messageBuilder.appendUInt(fieldNames.size(), Endian.ENDIAN_LITTLE);
        for (int i = 0; i < fieldNames.size(); i++) {
            messageBuilder.appendUInt(i + 1, Endian.ENDIAN_LITTLE);
            messageBuilder.appendString(fieldNames.get(i));
            messageBuilder.appendUInt(DatabaseFieldType.TYPE_TEXT_STRING.getId(), Endian.ENDIAN_LITTLE);
            messageBuilder.appendUInt(MAX_FIELD_LENGTH, Endian.ENDIAN_LITTLE);
            messageBuilder.appendUInt(0, Endian.ENDIAN_LITTLE); // offset, laid out by the client
            messageBuilder.appendUInt(0, Endian.ENDIAN_LITTLE); // properties
        }
        messageBuilder.appendUInt(rows.size(), Endian.ENDIAN_LITTLE); // initial max records
        messageBuilder.appendUInt(0, Endian.ENDIAN_LITTLE); // record length, laid out by the client
        messageBuilder.appendUInt(0, Endian.ENDIAN_LITTLE); // grow records
        messageBuilder.appendUInt(0, Endian.ENDIAN_LITTLE); // cache size

        messageBuilder.appendUInt(1, Endian.ENDIAN_LITTLE); // one index
        messageBuilder.appendUInt(0, Endian.ENDIAN_LITTLE);
        messageBuilder.appendString("key");
        messageBuilder.appendUInt(IndexSpecification.TypeEnum.TYPE_RED_BLACK_TREE.ordinal(), Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(IndexSpecification.PROPERTY_UNIQUE, Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(1, Endian.ENDIAN_LITTLE); // one key field: the first
        messageBuilder.appendUInt(1, Endian.ENDIAN_LITTLE);
        messageBuilder.appendUInt(0, Endian.ENDIAN_LITTLE);
    }

    /** The row whose first field equals the key's, or -1. */
    public int find(Key key) throws MiddlewareException {
        String value = key.getFieldString(1);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i)[0].equals(value))
                return i;
        return -1;
    }
}
