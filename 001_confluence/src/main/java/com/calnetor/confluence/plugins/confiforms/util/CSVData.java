/*
 * Holds parsed CSV content as an ordered list of rows, each a list of string values with a
 * one-based id. createFromRecords turns Commons CSV records into rows and drops empty ones, the
 * constructor numbers the rows, and removeRows can drop leading rows afterwards.
 */
package com.calnetor.confluence.plugins.confiforms.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang.StringUtils;

public class CSVData {

    List<CSVRow>rows;

    CSVData(List<CSVRow> rows){
        // The list is copied but the row objects are shared, so the ids set below also change the
        // caller's rows.
        this.rows = new ArrayList<>();
        if(rows!=null) {
            this.rows.addAll(rows);
            for (int i = 0; i < this.rows.size(); i++) {
                CSVRow csvRow = this.rows.get(i);
                csvRow.setId(i + 1);
            }
        }
    }

    public List<CSVRow> getRows() {
        return rows;
    }

    public static CSVData create(List<CSVRow> rows){
        return new CSVData(rows);
    }

    public static CSVData createFromRecords(List<CSVRecord> records){
        List<CSVRow>rows = new ArrayList<>();
        for (CSVRecord csvRecord : records) {
            if(hasValues(csvRecord)){
                rows.add(CSVData.CSVRow.create(csvRecord));
            }
        }
        return new CSVData(rows);
    }

    private static boolean hasValues(CSVRecord csvRecord) {
        if(csvRecord != null
                && csvRecord.size() > 0
                && csvRecord.get(0) != null){
            // A record is skipped when it is empty, when its first value is null, or when its only
            // value is blank. [" "] is dropped, while ["", ""] is kept.
            return csvRecord.values().length != 1 || !StringUtils.isBlank(csvRecord.values()[0]);
        }
        return false;
    }

    public int getColumnsCount() {
        // The widest row sets the count, and no rows gives 0.
        int columns = 0;
        for (CSVRow row : rows) {
            int size = row.getValues().size();
            if(size>columns){
                columns = size;
            }
        }
        return columns;
    }

    /**
     * Removes the first skipRows rows, none for zero or less and all when it exceeds the size.
     * Remaining rows keep their ids, so after removing 2 the first row left has id 3.
     */
    public void removeRows(int skipRows) {
        int i = 0;
        for (Iterator<CSVRow>iterator = rows.iterator(); iterator.hasNext();){
            iterator.next();
            i++;
            if(i<=skipRows){
                iterator.remove();
            }
        }
    }

    public static class CSVRow{
        List<String>values;
        private int id;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        CSVRow(List<String>values){
            this.values = new ArrayList<>();
            if(values!=null){
              this.values.addAll(values);
            }
        }

        /**
         * Drains the iterator into a new list, leaving it exhausted.
         */
        public CSVRow(Iterator<String> iterator) {
            this.values = new ArrayList<>();
            while (iterator.hasNext()){
                values.add(iterator.next());
            }
        }

        public static CSVRow create(List<String> values) {
            return new CSVRow(values);
        }

        public static CSVRow create(CSVRecord csvRecord){
            return new CSVRow(csvRecord.iterator());
        }

        public List<String>getValues(){
            return values;
        }
    }
}
