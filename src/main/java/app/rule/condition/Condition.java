/*
 * Holds one rule condition, made of a dynamic variable, an integer comparison operator, a logical
 * connector and a comparison value, and decides whether the condition holds. toJson and fromJson
 * save and restore these parts under short keys. When restoring, fromJson looks the variable up
 * again through StateRegistry, or rebuilds it from the saved id, label and token when the id is
 * unknown. evaluate resolves the variable's current value and expands placeholders in the
 * comparison value. It then picks a text, numeric BigDecimal or time comparison by operator code
 * and by the variable's position. getValueType and referencesVariable show which value definitions
 * the condition depends on.
 */
package app.rule.condition;

import app.core.variables.DynamicVariable;
import app.core.variables.DynamicVariableBuilder;
import app.core.variables.StateRegistry;
import app.core.variables.ValueLookup;
import app.core.log.Logger;
import app.core.model4.Coordinate;
import app.core.model4.StringMap;
import app.core.process.ProcessChecker;
import app.folders.menu.ValueManager;
import app.state.StateDef;
import app.util.StateManager;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import org.json.JSONObject;

/**
 * Operator and position codes are plain ints with no validation, so any pair that the switch in
 * evaluate does not handle yields false rather than an error.
 */
public class Condition {

    /**
     * Null until set or restored. While it is null, evaluate returns false, toJson writes none of
     * the variable keys, and getValueType returns null.
     */
    private DynamicVariable variable = null;
    /**
     * Only codes 0 to 13 and 30 to 39 have a case in evaluate. Code 0 is also what fromJson
     * restores when cmp is absent.
     */
    private int operator = 0; // comparison operator, stored as "cmp"
    /**
     * Only stored and restored in this class; evaluate never reads it.
     */
    private int logicalConnector = 0; // stored as "lc"
    /**
     * May contain placeholders, which evaluate expands through StateManager before every
     * comparison. referencesVariable also searches this text for a placeholder.
     */
    private String value = "";

    public Condition() {
    }

    public int getOperator() {
        return operator;
    }

    public void setOperator(int operator) {
        this.operator = operator;
    }

    public int getLogicalConnector() {
        return this.logicalConnector;
    }

    public void setLogicalConnector(int logicalConnector) {
        this.logicalConnector = logicalConnector;
    }

    /**
     * Replacing the variable changes what toJson saves and what evaluate, getValueType and
     * referencesVariable work on.
     */
    public void setVariable(DynamicVariable variable) {
        this.variable = variable;
    }

    public DynamicVariable getVariable() {
        return this.variable;
    }

    /**
     * Use this method to fetch the value of a condition.
     *
     * @return the value the variable is compared with
     */
    public String getValue() {
        return value;
    }

    /**
     * Use this method to set the value of a condition.
     *
     * @param value value to set
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * val, cmp and lc are always written. vari and varc are written only when a variable with a
     * non-null id is set, and varp only when that variable has a label.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        obj.put("val", this.value);
        obj.put("cmp", this.operator);
        obj.put("lc", this.logicalConnector);

        // store the reference to the variable
        if (this.variable != null && this.variable.getId() != null) {
            // references a local state
            if (this.variable.getToken().startsWith("$local{")) {
                // For local states the token itself is the reference, because fromJson resolves
                // any vari starting with $local{ as a token rather than as an id.
                obj.put("vari", this.variable.getToken());
            }
            // references a proper state
            else {
                // Other states are saved by id, which fromJson looks up with findStateById.
                obj.put("vari", this.variable.getId());
            }
            // The token is kept next to the id so that fromJson can rebuild a variable with the
            // right token when the id is no longer registered.
            obj.put("varc", this.variable.getToken());
        }

        // save label informs about the last known variable name
        if (this.variable != null && this.variable.getLabel() != null) {
            // varp is written only when a label exists. A rebuilt variable gets Unknown Value as
            // its label when this key is missing.
            obj.put("varp", this.variable.getLabel());
        }

        return obj;
    }

    /**
     * Restores this condition from a JSONObject.
     */
    public void fromJson(JSONObject obj) {
        // optString gives an empty string for a missing val, and a missing lc or cmp falls back to
        // 0. So an object without these keys restores operator 0 with an empty comparison value.
        this.value = obj.optString("val");
        this.logicalConnector = obj.optInt("lc", 0);
        this.operator = obj.optInt("cmp", 0);

        // handle local variables as well as id states
        String vari = obj.optString("vari");
        // A blank or missing vari leaves the current variable untouched instead of clearing it, so
        // calling fromJson on a used condition can keep its earlier variable.
        if (vari != null && !vari.isBlank()) {
            // local variable
            if (vari.startsWith("$local{")) {
                // Whatever findState returns for the token is assigned directly. Unlike the id
                // branch, there is no rebuild when the lookup finds nothing.
                this.variable = StateRegistry.getInstance().findState(vari);
            } else {
                DynamicVariable dv = StateRegistry.getInstance().findStateById(vari);
                // An unknown id does not drop the reference. The condition keeps a variable built
                // from the saved data, with defaults for varp and varc when they were not saved.
                if (dv == null) {
                    // create a variable from the stored id, label and token
                    String varp = obj.optString("varp", "Unknown Value");
                    String varc = obj.optString("varc", "$unknown");
                    // The formatter is a ValueLookup made from the saved token and id, so the
                    // rebuilt variable carries both.
                    dv = (new DynamicVariableBuilder()).withId(vari).withLabel(varp).withToken(varc).withFormatter(new ValueLookup(varc, vari)).withoutLevel3().build();
                }
                this.variable = dv;
            }
        }
    }

    /**
     * Returns true only when the chosen comparison holds. A missing variable, an unknown operator,
     * an unhandled position and an unparsable number or time all give false, and most parse
     * failures are logged under Actions. Every branch casts the resolved value to String, so the
     * variable must resolve to a String; a null result would throw at the first method call on it.
     */
    public boolean evaluate(String state, Coordinate priorLocation, boolean initialState, StringMap contextParams) {
        if (this.variable == null) {
            return false;
        }

        // Get the value of the referenced variable
        Object resolvedValue = this.variable.resolveValue(state, priorLocation, initialState, contextParams);

        // Resolve the target value using placeholders
        String finalValue = StateManager.resolvePlaceholders(this.value, contextParams);

        // The outer switch picks the operator and each inner switch picks the variable position. A
        // position without a case falls through to the return false after the inner switch.
        switch (this.operator) {
            case 0: // is
                switch (this.variable.getPosition()) {
                    case 0:
                    case 2:
                        // Positions 0 and 2 compare as text ignoring case, so ON is on gives true.
                        return ((String) resolvedValue).equalsIgnoreCase(finalValue);
                    case 1:
                        try {
                            // BigDecimal.equals compares scale as well as value, so 1.0 is not
                            // equal to 1 here. Operators 2 and 3 use compareTo, which ignores
                            // scale.
                            BigDecimal bd = new BigDecimal((String) resolvedValue);
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            return bd.equals(bd2);
                        } catch (NumberFormatException nfe) {
                            Logger.getInstance().logError("Actions", "Could not compare values " + resolvedValue + " AND " + finalValue);
                            return false;
                        }
                    case 3:
                        try {
                            // parseTime logs and returns null when a value cannot be turned into a
                            // time, and that ends the check as false.
                            LocalTime lt1 = parseTime((String) resolvedValue);
                            if (lt1 == null) {
                                return false;
                            }
                            LocalTime lt2 = parseTime(finalValue);
                            if (lt2 == null) {
                                return false;
                            }
                            // A compareTo result of zero means the same LocalTime. For example,
                            // 9:05 and 09:05:00 both parse to 09:05 and so count as equal.
                            if (lt1.compareTo(lt2) == 0) {
                                return true;
                            } else {
                                return false;
                            }
                        } catch (DateTimeParseException dtpe) {
                            Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                            return false;
                        }
                }
                return false;
            case 1: // is not
                switch (this.variable.getPosition()) {
                    case 0:
                    case 2:
                        // This negates the case-insensitive match. A failed number or time parse
                        // below still returns false rather than true, so is not is not a plain
                        // inversion of is.
                        return !((String) resolvedValue).equalsIgnoreCase(finalValue);
                    case 1:
                        try {
                            BigDecimal bd = new BigDecimal((String) resolvedValue);
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            return !bd.equals(bd2);
                        } catch (NumberFormatException nfe) {
                            Logger.getInstance().logError("Actions", "Could not compare values " + resolvedValue + " IS NOT " + finalValue);
                            return false;
                        }
                    case 3:
                        try {
                            LocalTime lt1 = parseTime((String) resolvedValue);
                            if (lt1 == null) {
                                return false;
                            }
                            LocalTime lt2 = parseTime(finalValue);
                            if (lt2 == null) {
                                return false;
                            }
                            if (lt1.compareTo(lt2) != 0) {
                                return true;
                            } else {
                                return false;
                            }
                        } catch (DateTimeParseException dtpe) {
                            Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " IS NOT " + finalValue);
                            return false;
                        }
                }
                return false;
            case 2: // greater than
                switch (this.variable.getPosition()) {
                    case 0:
                        // Position 0 tries a numeric comparison first. When either side is not a
                        // number, it falls back without logging to String order. So 10 > 9 is true
                        // numerically, while 10 > 9a compares as text and is false because 1 sorts
                        // before 9.
                        try {
                            BigDecimal bd = new BigDecimal((String) resolvedValue);
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            // BigDecimal.compareTo returns -1, 0 or 1 and ignores scale, so 2.0 >
                            // 2 is false and 2.5 > 2 is true.
                            return bd.compareTo(bd2) == 1;
                        } catch (NumberFormatException nfe) {
                        }
                        return ((String) resolvedValue).compareTo(finalValue) > 0;
                    case 1:
                        try {
                            BigDecimal bd = new BigDecimal((String) resolvedValue);
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            return bd.compareTo(bd2) == 1;
                        } catch (NumberFormatException nfe) {
                            // Position 1 has no text fallback, so any non-numeric side is logged
                            // and gives false.
                            Logger.getInstance().logError("Actions", "Could not compare values " + resolvedValue + " > " + finalValue);
                            return false;
                        }
                    case 3:
                        try {
                            LocalTime lt1 = parseTime((String) resolvedValue);
                            if (lt1 == null) {
                                return false;
                            }
                            LocalTime lt2 = parseTime(finalValue);
                            if (lt2 == null) {
                                return false;
                            }
                            // isAfter is strict, so equal times give false: 10:00 > 10:00 is false
                            // and 10:01 > 10:00 is true.
                            return lt1.isAfter(lt2);
                        } catch (DateTimeParseException dtpe) {
                            Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " > " + finalValue);
                            return false;
                        }
                }
                return false;
            case 3: // lower than
                switch (this.variable.getPosition()) {
                    case 0:
                        try {
                            // Same numeric-first order as greater than. With the text fallback,
                            // abc < abd is true because c sorts before d.
                            BigDecimal bd = new BigDecimal((String) resolvedValue);
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            return bd.compareTo(bd2) == -1;
                        } catch (NumberFormatException nfe) {
                        }
                        return ((String) resolvedValue).compareTo(finalValue) < 0;

                    case 1:
                        try {
                            BigDecimal bd = new BigDecimal((String) resolvedValue);
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            return bd.compareTo(bd2) == -1;
                        } catch (NumberFormatException nfe) {
                            Logger.getInstance().logError("Actions", "Could not compare values " + resolvedValue + " < " + finalValue);
                            return false;
                        }
                    case 3:
                        try {
                            LocalTime lt1 = parseTime((String) resolvedValue);
                            if (lt1 == null) {
                                return false;
                            }
                            LocalTime lt2 = parseTime(finalValue);
                            if (lt2 == null) {
                                return false;
                            }
                            // isBefore is strict, so equal times give false.
                            return lt1.isBefore(lt2);
                        } catch (DateTimeParseException dtpe) {
                            Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " < " + finalValue);
                            return false;
                        }
                }
                return false;
            case 4: // contains
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                        // Case-sensitive substring test on the raw text. Position 1 values are
                        // treated as text here, so 12.50 contains 2.5 is true.
                        return ((String) resolvedValue).contains(finalValue);
                    // Position 6 does no text comparison. When the variable resolves to
                    // isProcessActive in any case, the comparison value is treated as a process
                    // name and ProcessChecker gives the result; any other resolved value gives
                    // false.
                    case 6:
                        if (((String) resolvedValue).equalsIgnoreCase("isProcessActive")) {
                            return ProcessChecker.isProcessRunning(finalValue);
                        }
                        return false;
                }
                return false;

            // Operators 5, 6 and 7 accept only positions 0 and 1, and every other position gives
            // false. All three tests are case-sensitive.
            case 5: // contains not
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                        return !((String) resolvedValue).contains(finalValue);
                    default:
                        return false;
                }
            case 6: // starts with
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                        return ((String) resolvedValue).startsWith(finalValue);
                    default:
                        return false;
                }
            case 7: // ends with
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                        return ((String) resolvedValue).endsWith(finalValue);
                    default:
                        return false;
                }
            // The length of the resolved text is compared with the comparison value read as a
            // number. When that value is not numeric, its own length is used instead. So abc with
            // 3 is true, and abc with xyz is also true because both have three characters.
            case 8: // length is equal
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                        try {
                            BigDecimal bd = new BigDecimal(((String) resolvedValue).length());
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            return bd.compareTo(bd2) == 0;
                        } catch (NumberFormatException nfe) {
                        }
                        // Fallback for a non-numeric comparison value; no error is logged.
                        return ((String) resolvedValue).length() == finalValue.length();
                    default:
                        return false;
                }
            case 9: // length is not equal
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                        try {
                            BigDecimal bd = new BigDecimal(((String) resolvedValue).length());
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            // Same fallback as operator 8, with the result inverted: abc with 4 is
                            // true, and abc with xyz is false.
                            return bd.compareTo(bd2) != 0;
                        } catch (NumberFormatException nfe) {
                        }
                        return ((String) resolvedValue).length() != finalValue.length();
                    default:
                        return false;
                }
            case 10: // length is smaller than
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                        try {
                            BigDecimal bd = new BigDecimal(((String) resolvedValue).length());
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            // A compareTo result of -1 means the text is strictly shorter: abc
                            // with 5 is true and abc with 3 is false. With a non-numeric value
                            // such as hello, 3 < 5 is true.
                            return bd.compareTo(bd2) == -1;
                        } catch (NumberFormatException nfe) {
                        }
                        return ((String) resolvedValue).length() < finalValue.length();
                    default:
                        return false;
                }
            case 11: // length is greater than
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                        try {
                            BigDecimal bd = new BigDecimal(((String) resolvedValue).length());
                            BigDecimal bd2 = new BigDecimal(finalValue);
                            // A compareTo result of 1 means strictly longer: abcd with 3 is true.
                            // With a non-numeric value, the two lengths are compared directly.
                            return bd.compareTo(bd2) == 1;
                        } catch (NumberFormatException nfe) {
                        }
                        return ((String) resolvedValue).length() > finalValue.length();
                    default:
                        return false;
                }
            case 12: // equals, case-sensitive
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Case-sensitive, and unlike operator 0 it treats positions 1 and 3 as
                        // plain text too. So 1.0 does not equal 1, and 9:05 does not equal 09:05.
                        return ((String) resolvedValue).equals(finalValue);
                }
                return false;
            case 13: // not equals, case-sensitive
                switch (this.variable.getPosition()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        // Plain negation of operator 12, so any position from 0 to 3 with
                        // differing text, including differing only in case, gives true.
                        return !((String) resolvedValue).equals(finalValue);
                }
                return false;
            case 30: // hour is equal
                // Operators 30 to 39 work only for position 3. Any other position gives false
                // without logging.
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // Integer.parseInt reads the comparison value as an hour. The hour of
                        // 09:30 matches both 9 and 09, and a non-integer value such as nine is
                        // logged and gives false.
                        if (lt1.getHour() == Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid hour number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
            case 31: // minute is equal
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // Compares only the minute field, so 09:30 and 17:30 both match 30.
                        if (lt1.getMinute() == Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
            case 32: // second is equal
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // The second field is 0 when the time had only hours and minutes, so 09:30
                        // matches 0.
                        if (lt1.getSecond() == Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
            case 33: // hour is not equal
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // A time or number that fails to parse gives false, not true, just as in
                        // the equality case.
                        if (lt1.getHour() != Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid hour number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
            case 34: // minute is not equal
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // Minute 30 with value 45 gives true, and with value 30 gives false.
                        if (lt1.getMinute() != Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
            case 35: // second is not equal
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // For a time without seconds, any value other than 0 gives true.
                        if (lt1.getSecond() != Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
            case 36: // minute is greater than
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // Strict comparison: minute 30 is not greater than 30, but is greater than
                        // 29.
                        if (lt1.getMinute() > Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
            case 37: // second is greater than
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // Strict comparison on the second field; 12:00:59 is greater than 58.
                        if (lt1.getSecond() > Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
            case 38: // minute is lower than
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // Strict comparison: minute 15 is lower than 30, but not lower than 15.
                        if (lt1.getMinute() < Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
            case 39: // second is lower than
                if (this.variable.getPosition() == 3) {
                    try {
                        LocalTime lt1 = parseTime((String) resolvedValue);
                        if (lt1 == null) {
                            return false;
                        }
                        // Strict comparison on the second field; a time without seconds has second
                        // 0, which is lower than any positive value.
                        if (lt1.getSecond() < Integer.parseInt(finalValue)) {
                            return true;
                        } else {
                            return false;
                        }
                    } catch (DateTimeParseException dtpe) {
                        Logger.getInstance().logError("Actions", "Could not parse time values " + resolvedValue + " AND " + finalValue);
                        return false;
                    } catch (NumberFormatException nfe) {
                        Logger.getInstance().logError("Actions", "User input is not a valid minute number: " + finalValue);
                        return false;
                    }
                } else {
                    return false;
                }
        }
        // Reached only for operator codes that have no case above.
        return false;
    }

    /**
     * Normalises up to three colon-separated parts to two characters each, then parses the result
     * with LocalTime.parse. So 9:5 becomes 09:05, and 12:30:45.123 becomes 12:30:45. Returns null
     * after logging when the normalised text is not a valid time.
     */
    private LocalTime parseTime(String valueOfCaller) {
        // normalize the time value to hh:mm[:ss]
        String newTime = "";
        int count = 0;
        // split drops trailing empty parts, and any part after the third is ignored, so
        // 12:30:45:99 is read as 12:30:45.
        for (String tmp : valueOfCaller.split(":")) {
            // the fourth increase breaks the loop: means we already have hh:mm:ss
            count++;
            if (count > 3) {
                break;
            }
            // Cutting each part to its first two characters drops fractions of a second and
            // trailing text; for example, 8:30am keeps only 30 for the minutes.
            if (tmp.length() > 2) {
                tmp = tmp.substring(0, 2);
            }
            if (tmp.length() < 2) {
                // pad a single digit with a leading 0
                newTime += "0";
            }
            // Every part is followed by a colon, which the step after the loop removes again.
            newTime += tmp + ":";
        }
        // strip last :
        newTime = newTime.substring(0, newTime.length() - 1);
        // A value with a single part such as 9 becomes 09, which LocalTime.parse rejects because
        // it needs at least hours and minutes, so the result is null. Out-of-range parts such as
        // 25:00 are rejected the same way.
        try {
            return LocalTime.parse(newTime);
        } catch (DateTimeParseException dtpe) {
            Logger.getInstance().logError("Actions", "Could not parse time value " + valueOfCaller + " because of not complying to used ISO standard.");
            return null;
        }
    }

    /**
     * Return the StateDef that this value refers to.
     *
     * @return StateDef representing the value, or null if it does not represent a value
     */
    public StateDef getValueType() {
        // Only tokens starting with ${value: are looked up. A missing variable, a null token or
        // any other token gives null.
        StateDef toReturn = null;
        // a token of the form ${value:name} references a value by name
        if (this.variable != null && this.variable.getToken() != null && this.variable.getToken().startsWith("${value:")) {
            // Removing the prefix and every closing brace leaves the name, so ${value:speed} gives
            // speed, which ValueManager resolves by id. A brace inside the name would be removed
            // as well.
            toReturn = ValueManager.getInstance().getValueById(this.variable.getToken().replace("${value:", "").replace("}", ""));
        }
        return toReturn;
    }

    /**
     * Matches either through the variable's value definition or through placeholder text in the
     * comparison value, both ignoring case. variableToSearch must not be null, because its
     * placeholder is read on every path.
     */
    public boolean referencesVariable(StateDef variableToSearch) {
        // variable referenced through the value token
        StateDef valueType = getValueType();
        if (valueType != null) {
            // Comparing placeholders rather than objects lets separate StateDef instances match
            // when their placeholders are equal ignoring case.
            if (variableToSearch.toPlaceholder().equalsIgnoreCase(valueType.toPlaceholder())) {
                return true;
            }
        }
        // variable placeholder used inside the comparison value
        if (getValue().toLowerCase().contains(variableToSearch.toPlaceholder().toLowerCase())) {
            return true;
        }

        return false;
    }
}
