/*
 * Converts one field value to the form named by a type string, mostly ending as a String, and maps
 * JDBC type codes to those type names. convert parses numeric names, formats dates through
 * DateTimeUtils, renders byte arrays as hex and reads LOB contents. It then turns every non-null
 * result except CUSTOM into a String via toString.
 */
package com.redis.connect.utils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Types;

import org.apache.commons.lang3.StringUtils;

public enum DataTypeUtils {
    INSTANCE;

    public Object convert(Object value, String fieldType, String format) throws Exception {
        // A null value or null type name yields null; type names match case-sensitively, and a
        // name with no case, such as BOOLEAN, sends the value unchanged to the final String step.
        if (value == null || fieldType == null) return null;
        else {
            switch (fieldType) {
                case "INTEGER":
                case "INT":
                    if (!(value instanceof Integer)) {
                        // An empty string is left as is for INT, the decimal names and DOUBLE,
                        // whereas BYTE, FLOAT, LONG and SHORT parse it and throw
                        // NumberFormatException; any other parse failure also propagates.
                        if(!value.toString().isEmpty())
                            value = Integer.parseInt(value.toString());
                    }
                    break;
                case "DATE":
                    // A null or blank format falls back to the yyyy-MM-dd pattern.
                    if (StringUtils.isNotEmpty(format) && StringUtils.isNotBlank(format)) {
                        value = DateTimeUtils.INSTANCE.getDate(value, format);
                    } else {
                        value = DateTimeUtils.INSTANCE.getDate(value, "yyyy-MM-dd");
                    }
                    break;
                case "DATE_TIME":
                    // Same fallback, using the date-time default pattern.
                    if (StringUtils.isNotEmpty(format) && StringUtils.isNotBlank(format)) {
                        value=DateTimeUtils.INSTANCE.getDateTime(value, format);
                    } else {
                        value = DateTimeUtils.INSTANCE.getDateTime(value, "yyyy-MM-dd HH:mm:ss.S");
                    }
                    break;
                case "BYTE":
                    if (!(value instanceof Byte)) {
                        value = Byte.parseByte(value.toString());
                    }
                    break;
                case "DEC":
                case "NUMERIC":
                case "DECIMAL":
                    if (!(value instanceof BigDecimal)) {
                        if(!value.toString().isEmpty())
                            value = new BigDecimal(value.toString());
                    }
                    break;
                case "DOUBLE":
                    if (!(value instanceof Double)) {
                        if(!value.toString().isEmpty())
                            value = Double.parseDouble(value.toString());
                    }
                    break;
                case "FLOAT":
                    if (!(value instanceof Float)) {
                        value = Float.parseFloat(value.toString());
                    }
                    break;
                case "LONG":
                    if (!(value instanceof Long)) {
                        value = Long.parseLong(value.toString());
                    }
                    break;
                case "SHORT":
                    if (!(value instanceof Short)) {
                        value = Short.parseShort(value.toString());
                    }
                    break;
                case "STRING":
                case "VARCHAR":
                case "TEXT":
                    break;
                case "RAW":
                    // The value must be a byte[]; the cast throws ClassCastException for any other
                    // type.
                    value = convertByteArrayToHexString((byte[]) value);
                    break;
                case "BLOB":
                    value = convertBlobToString(value);
                    break;
                case "CLOB":
                    value = convertClobToString(value);
                    break;
                case "HASHMAP":
                    value = value.toString();
                    break;
                case "CUSTOM":
                    // Returned as received, without conversion to String
                    return value;
            }
            // Parsing and then calling toString normalises the text, e.g. "007" as INT comes back
            // as "7", while "1.50" as DECIMAL stays "1.50" because BigDecimal keeps its scale.
            if (value == null) return null;
            else if (value instanceof String) {
                return value;
            } else {
                return value.toString();
            }
        }
    }

    public static String convertByteArrayToHexString(byte[] b) {
        StringBuilder result = new StringBuilder();
        for (byte value : b) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, leaving
            // two: byte -1 gives 511, "1ff", then "ff"; byte 10 gives 266, "10a", then "0a".
            result.append(Integer.toString((value & 0xff) + 0x100, 16).substring(1));
        }
        return result.toString();
    }

    private Object convertClobToString(Object object) throws Exception {
        if (object instanceof Clob) {
            final Clob clob = (Clob) object;
            // Clob positions start at 1, so this reads the whole text; a value that is not a Clob
            // is returned unchanged.
            object  = clob.getSubString(1, (int) clob.length());
        }
        return object;
    }


    private Object convertBlobToString(Object object) throws Exception {
        if (object instanceof Blob) {
            final Blob blob = (Blob) object;
            // Bytes are decoded with the platform default charset; a value that is not a Blob is
            // returned unchanged.
            object = new String(blob.getBytes(1, Long.valueOf(blob.length()).intValue()));
        }
        return object;
    }

    /**
     * Maps a java.sql.Types code to a type name: NUMERIC and DECIMAL become DOUBLE, SMALLINT
     * becomes INT, and any unlisted code becomes STRING.
     */
    public static String getSqlTypeName(int type) {
        switch (type) {
            case Types.DATE:
                return "DATE";
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return "TIME";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP";
            case Types.TINYINT:
                return "BYTE";
            case Types.SMALLINT:
            case Types.INTEGER:
                return "INT";
            case Types.BIGINT:
                return "LONG";
            case Types.FLOAT:
                return "FLOAT";
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "DOUBLE";
            case Types.BOOLEAN:
            case Types.BIT:
                return "BOOLEAN";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                return "STRING";
            default:
                return "STRING";

        }
    }

}
