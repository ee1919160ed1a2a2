/*
 * Lists the columns of a transaction row. Each constant pairs a column name with a java.sql.Types
 * code and, for columns tied to one kind of transaction, the TransactionType it belongs to. The
 * first nine constants carry a null type and apply to every transaction. The last four belong to
 * MeterEvent only. The static helpers index the constants by column name.
 */
package com.valsaria.common.flowcal;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum TransactionColumn {

    TransactionIndex("TRANSACTION_INDEX", Types.NUMERIC, null),
    SourceId("SOURCE_ID", Types.VARCHAR, null),
    Timestamp("TIME_STAMP", Types.NUMERIC, null),
    Sequence("SEQUENCE", Types.NUMERIC, null),
    Unavailable("UNAVAILABLE", Types.NUMERIC, null),
    EffectiveDate("EFFECTIVE_DATE", Types.DATE, null),
    WriteTimestamp("WRITE_TIMESTAMP", Types.NUMERIC, null),
    WriteDate("WRITE_DATE", Types.DATE, null),
    TransactionTypeCol("TRANSACTION_TYPE", Types.NUMERIC, null),
    /**
     * From this constant on, each column is bound to MeterEvent, while getTransactionType returns
     * null for all the shared columns above.
     */
    Id("ID", Types.VARCHAR, TransactionType.MeterEvent),
    Value("VALUE", Types.NUMERIC, TransactionType.MeterEvent),
    EventOldValue("EVENT_OLD_VALUE", Types.NUMERIC, TransactionType.MeterEvent),
    ValueString("VALUE_STRING", Types.VARCHAR, TransactionType.MeterEvent);


    private String name;
    private int type;
    private TransactionType transactionType;

    TransactionColumn(String name, int type, TransactionType transactionType) {
        this.name = name;
        this.transactionType = transactionType;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * Builds a new set on each call, so a caller can change the result without affecting later
     * calls.
     */
    public static Set<String> getNames() {
        return new HashSet<>(Arrays.asList(TransactionColumn.values())
                .stream()
                .map(col -> col.getName())
                .collect(Collectors.toList()));
    }

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate key, so two constants with the
     * same column name would make this fail; the map is rebuilt on every call.
     */
    public static Map<String, TransactionColumn> getMap() {
        return Arrays.asList(TransactionColumn.values()).stream().collect(
            Collectors.toMap(TransactionColumn::getName, col -> col));
    }
}
