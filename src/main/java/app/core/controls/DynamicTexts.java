/*
 * Builds and registers the built-in dynamic text variables: a date-and-time root group with date
 * and time subgroups, and a system root group. Each variable is made by the builder from an id, a
 * localized label, a token and a formatter, and the formatter's format(variable, value) returns
 * the value with the token replaced by a freshly computed string. Because the clock or system
 * property is read inside format, each substitution reflects the moment it runs. Subgroups are
 * attached to their root and all items are added before the root is passed to registerRootGroup,
 * and every anonymous formatter here returns the input value unchanged if anything throws.
 */
package app.core.controls;

import app.core.MainJavaFXApp;
import app.core.variables.DynamicVariable;
import app.core.variables.DynamicVariableBuilder;
import app.core.variables.Group;
import app.core.variables.StateRegistry;
import app.core.variables.StringFormatter;
import app.core.variables.ValueLookup;
import app.core.log.Logger;
import app.frames.Messages;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Holds only the static registerBuiltins; each call builds fresh Group and variable objects and
 * passes new root groups to the registry.
 */
public class DynamicTexts {

	// Register the built-in dynamic variables
	public static void registerBuiltins() {
		
        // Date & time
        Group dtRoot = new Group(Messages.getMessage("DateTime.cat_main"));

        // ___ Date Time (root) ___
        dtRoot.addItem(new DynamicVariableBuilder().withId("datetime_custom").withLabel(Messages.getMessage("DynamicText.date_time_custom_date")).withToken("$DateTimeCustom{").withFormatter(new StringFormatter() {
            // Unlike the other variables, the custom token carries its own date pattern between
            // braces, so the formatter parses it out of the value instead of replacing a fixed
            // token.
            @Override
            public String format(DynamicVariable variable, String value) {
                try {
                    String token = "$DateTimeCustom{";
                    // Cuts the value at the first occurrence of the token; if the token is absent,
                    // indexOf gives -1, substring throws, and the catch logs it and returns the
                    // value unchanged.
                    String s = value.substring(value.indexOf(token));
                    int pos = s.indexOf("{")+1;
                    // Trace for "At $DateTimeCustom{HH:mm} ok": s starts at the token, pos is 15+1
                    // = 16, the first "}" is at 21, so key = s.substring(16, 21) = "HH:mm".
                    String key = s.substring(pos,pos+(s.indexOf("}")-pos));
                    ZonedDateTime now = ZonedDateTime.now();
                    // The user-supplied pattern goes straight to ofPattern; an invalid pattern
                    // throws IllegalArgumentException, which lands in the catch below.
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(key);
                    // Rebuilds the exact token-plus-pattern text and replaces every copy of it; a
                    // second custom token with a different pattern in the same value is left as
                    // is, since only the first pattern is parsed.
                    return value.replace(token + key + "}", now.format(formatter) );
                } catch (Exception e) {
                    // This formatter reports failures through the Logger, while the time
                    // formatters below print to standard output.
                    Logger.getInstance().logError("DynamicText", "Could not parse custom date: " + e.getMessage());
                    return value;
                }
            }
        }).withoutLevel3().withoutLevel2().build());


        // ___ Date subgroup ___
        Group date = new Group(Messages.getMessage("Global.date"));
        // yyyy-MM-dd gives a four-digit year and zero-padded month and day, so values of this form
        // sort as text in date order.
        date.addItem( new DynamicVariableBuilder().withId("datetime_date_numbers").withLabel(Messages.getMessage("DynamicText.date_time_numbers")).withToken("$date_numeric").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {
                try {
                    // LocalDate.now() reads the system clock in the default time zone on each
                    // call, so the text changes at local midnight.
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                    // String.replace substitutes every occurrence of the token in the value, not
                    // only the first.
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().withoutLevel2().build());
        
        // Reverse date
        date.addItem( new DynamicVariableBuilder().withId("datetime_revdate_numbers").withLabel(Messages.getMessage("DynamicText.date_time_numbers_reversed")).withToken("$date_reversed_numeric").withFormatter(new StringFormatter() {
            // dd-MM-yyyy has the same zero-padded fields as $date_numeric in reverse order.
            @Override
            public String format(DynamicVariable variable, String value) {
                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd-MM-yyyy");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().withoutLevel2().build());

        // US date (MM/dd/yyyy)
        date.addItem( new DynamicVariableBuilder().withId("datetime_us_date_numbers").withLabel(Messages.getMessage("DynamicText.date_time_numbers_us")).withToken("$date_us_numeric").withFormatter(new StringFormatter() {
            // MM/dd/yyyy puts the month first, each field zero-padded, with slashes.
            @Override
            public String format(DynamicVariable variable, String value) {
                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().withoutLevel2().build());
        
        // Reverse US date (dd/MM/yyyy)
        date.addItem( new DynamicVariableBuilder().withId("datetime_us_date_numbers2").withLabel(Messages.getMessage("DynamicText.date_time_numbers_us_reverse")).withToken("$date_reverse_us_numeric").withFormatter(new StringFormatter() {
            // dd/MM/yyyy is the US layout with day and month swapped; its id differs from the US
            // variable's only by the trailing 2.
            @Override
            public String format(DynamicVariable variable, String value) {
                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().withoutLevel2().build());
        
        // Full date short
        date.addItem( new DynamicVariableBuilder().withId("datetime_date_short").withLabel(Messages.getMessage("DynamicText.date_time_short")).withToken("$date_short").withFormatter(new StringFormatter() {
            // E gives the short day name and MMM the short month name, both in the JVM's default
            // locale because ofPattern is given no locale.
            @Override
            public String format(DynamicVariable variable, String value) {
                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("E dd MMM yyyy");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().withoutLevel2().build());
 
        // FullDate long
        date.addItem( new DynamicVariableBuilder().withId("datetime_date_long").withLabel(Messages.getMessage("DynamicText.date_time_long")).withToken("$date_long").withFormatter(new StringFormatter() {
            // EE still yields the short day name, because one to three E letters all mean the
            // short form; only MMMM here gives a full name, the month's.
            @Override
            public String format(DynamicVariable variable, String value) {
                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("EE dd MMMM yyyy");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().withoutLevel2().build());
     
        // Day of the week
        date.addItem( new DynamicVariableBuilder().withId("datetime_current_day_of_week").withPosition(1).withLabel(Messages.getMessage("DynamicText.date_time_day_of_week")).withToken("$date_current_day_of_the_week").withFormatter(new StringFormatter() {
            // A single E gives the short localized day name as text, not a number.
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("E");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());

        // Day of the month
        date.addItem( new DynamicVariableBuilder().withId("datetime_current_day_of_month").withPosition(1).withLabel(Messages.getMessage("DynamicText.date_time_day_of_month")).withToken("$date_current_day_of_the_month").withFormatter(new StringFormatter() {
            // d is unpadded, so it gives 1 to 31 with one or two digits.
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("d");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());
        
        // Day of the year
        date.addItem( new DynamicVariableBuilder().withId("datetime_current_day_of_year").withPosition(1).withLabel(Messages.getMessage("DynamicText.date_time_day_of_year")).withToken("$date_current_day_of_the_year").withFormatter(new StringFormatter() {
            // D is the day of the year, 1 to 365, or 366 in a leap year, without padding.
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("D");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());
        
        // Current quarter of the year
        date.addItem( new DynamicVariableBuilder().withId("datetime_quarter_of_the_year").withPosition(1).withLabel(Messages.getMessage("DynamicText.date_time_quarter_of_the_year")).withToken("$date_current_quarter_of_the_year").withFormatter(new StringFormatter() {
            // A single Q gives the quarter as one digit from 1 to 4.
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("Q");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());
        
        // Current week of the year
        date.addItem( new DynamicVariableBuilder().withId("datetime_week_of_the_year").withPosition(1).withLabel(Messages.getMessage("DynamicText.date_time_week_of_year")).withToken("$date_current_week_of_the_year").withFormatter(new StringFormatter() {
            // w is the week of the week-based year, and which week counts as the first depends on
            // the default locale, so the same day can give different numbers on differently
            // configured systems.
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("w");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());
        
        // Current month of the year
        date.addItem( new DynamicVariableBuilder().withId("datetime_current_month").withPosition(1).withLabel(Messages.getMessage("DynamicText.date_time_current_month")).withToken("$date_current_month").withFormatter(new StringFormatter() {
            // M gives the month as an unpadded number from 1 to 12.
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("M");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());

        // yyyy alone yields just the four-digit year.
        date.addItem( new DynamicVariableBuilder().withId("datetime_current_year").withPosition(1).withLabel(Messages.getMessage("DynamicText.date_time_current_year")).withToken("$date_current_year").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    LocalDate date = LocalDate.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy");
                    return value.replace(variable.getToken(), date.format(formatter) );
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());
        
        // The date subgroup is attached only after all of its items are added.
        dtRoot.addSubgroup(date);


        // ___ Time subgroup ___
        Group time = new Group(Messages.getMessage("Global.time"));
        // ZonedDateTime.now() uses the default time zone; HH:mm:ss is zero-padded 24-hour time
        // with seconds.
        time.addItem( new DynamicVariableBuilder().withId("datetime_time24h").withLabel(Messages.getMessage("DynamicText.date_time_24h")).withToken("$time_24h").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    ZonedDateTime now = ZonedDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
                    return value.replace(variable.getToken(), now.format(formatter) );
                } catch (Exception e) {
                    // The time formatters report failures on standard output rather than through
                    // the Logger, and still return the value unchanged.
                    System.out.println("STATE PARSING ERROR Date24: " + e);
                    return value;
                }
            }
        }).withPosition(3).withoutLevel3().build());

        // hh is the 12-hour clock from 01 to 12 and a is the locale's AM/PM marker; seconds are
        // left out.
        time.addItem( new DynamicVariableBuilder().withId("datetime_time12h").withLabel(Messages.getMessage("DynamicText.date_time_12h")).withToken("$time_12h").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    ZonedDateTime now = ZonedDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("hh:mm a");
                    return value.replace(variable.getToken(), now.format(formatter) );
                } catch (Exception e) {
                    System.out.println("STATE PARSING ERROR (100): " + e);
                    return value;
                }
            }
        }).withoutLevel3().withoutLevel2().build());

        // H is the unpadded hour from 0 to 23; the next variable gives the padded form.
        time.addItem( new DynamicVariableBuilder().withId("datetime_current_hour").withLabel(Messages.getMessage("Time.current_hour")).withToken("$CurrentHourNormal").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    ZonedDateTime now = ZonedDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("H");
                    return value.replace(variable.getToken(), now.format(formatter) );
                } catch (Exception e) {
                    System.out.println("STATE PARSING ERROR Date24: " + e);
                    return value;
                }
            }
        }).withPosition(1).withoutLevel3().build());
        
        // HH always has two digits, 00 to 23.
        time.addItem( new DynamicVariableBuilder().withId("datetime_current_hour_2digits").withLabel(Messages.getMessage("Time.current_hour_2_digits")).withToken("$CurrentHour2Digits").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    ZonedDateTime now = ZonedDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH");
                    return value.replace(variable.getToken(), now.format(formatter) );
                } catch (Exception e) {
                    System.out.println("STATE PARSING ERROR Date24: " + e);
                    return value;
                }
            }
        }).withPosition(1).withoutLevel3().build());
        
        // m is the minute without padding, so seven minutes past the hour shows 7 rather than 07.
        time.addItem( new DynamicVariableBuilder().withId("datetime_current_minute").withLabel(Messages.getMessage("Time.current_minute")).withToken("$CurrentMinuteNormal").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    ZonedDateTime now = ZonedDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("m");
                    return value.replace(variable.getToken(), now.format(formatter) );
                } catch (Exception e) {
                    System.out.println("STATE PARSING ERROR Date24: " + e);
                    return value;
                }
            }
        }).withPosition(1).withoutLevel3().build());
        
        // mm pads the minute to two digits, 00 to 59.
        time.addItem( new DynamicVariableBuilder().withId("datetime_current_minute_2digits").withLabel(Messages.getMessage("Time.current_minute_2_digits")).withToken("$CurrentMinute2Digits").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    ZonedDateTime now = ZonedDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("mm");
                    return value.replace(variable.getToken(), now.format(formatter) );
                } catch (Exception e) {
                    System.out.println("STATE PARSING ERROR Date24: " + e);
                    return value;
                }
            }
        }).withPosition(1).withoutLevel3().build());
        
        // s is the second without padding, 0 to 59.
        time.addItem( new DynamicVariableBuilder().withId("datetime_current_second").withLabel(Messages.getMessage("Time.current_second")).withToken("$CurrentSecondNormal").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    ZonedDateTime now = ZonedDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("s");
                    return value.replace(variable.getToken(), now.format(formatter) );
                } catch (Exception e) {
                    System.out.println("STATE PARSING ERROR Date24: " + e);
                    return value;
                }
            }
        }).withPosition(1).withoutLevel3().build());
        
        // ss pads the second to two digits, 00 to 59.
        time.addItem( new DynamicVariableBuilder().withId("datetime_current_second_2digits").withLabel(Messages.getMessage("Time.current_second_2_digits")).withToken("$CurrentSecond2Digits").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    ZonedDateTime now = ZonedDateTime.now();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("ss");
                    return value.replace(variable.getToken(), now.format(formatter) );
                } catch (Exception e) {
                    System.out.println("STATE PARSING ERROR Date24: " + e);
                    return value;
                }
            }
        }).withPosition(1).withoutLevel3().build());
        
        // The id here is the same string as the label's message key, not a datetime_ id like the
        // items above.
        time.addItem( new DynamicVariableBuilder().withId("Time.current_ms_since_unix_epoch").withLabel(Messages.getMessage("Time.current_ms_since_unix_epoch")).withToken("$MillisSinceEpoch").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {
                
                try {
                    // currentTimeMillis counts milliseconds since the Unix epoch regardless of
                    // time zone; appending "" turns the long into its decimal text.
                    return value.replace(variable.getToken(), System.currentTimeMillis() +"" );
                } catch (Exception e) {
                    System.out.println("STATE PARSING ERROR systems milliseconds: " + e);
                    return value;
                }
            }
        }).withPosition(1).withoutLevel3().build());

        dtRoot.addSubgroup(time);
        // The date-time root is registered only after both subgroups are attached.
        StateRegistry.getInstance().registerRootGroup(dtRoot);

        // System


        // ___ System (root) ___
        Group rootSystem = new Group(Messages.getMessage("System.cat_main"));

        rootSystem.addItem( new DynamicVariableBuilder().withId("isProcessActive").withLabel(Messages.getMessage("System.is_process_running")).withToken("$isProcessActive").withPosition(6).withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    return value.replace(variable.getToken(), System.getProperty("os.name"));
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel1().withoutLevel3().build());
        
        // Active window process
        rootSystem.addItem( new DynamicVariableBuilder().withId("CurrentActiveWindowProcess").withLabel(Messages.getMessage("System.current_active_process")).withToken("$CurrentActiveWindowProcess").withFormatter(new ValueLookup("$CurrentActiveWindowProcess", "CurrentActiveWindowProcess")).withoutLevel3().build());
        // Active window title
        rootSystem.addItem( new DynamicVariableBuilder().withId("CurrentActiveWindowTitle").withLabel(Messages.getMessage("System.current_active_application_title")).withToken("$CurrentActiveWindowTitle").withFormatter(new ValueLookup("$CurrentActiveWindowTitle", "CurrentActiveWindowTitle")).withoutLevel3().build());
        
        // os.name is a standard JVM system property that names the operating system.
        rootSystem.addItem( new DynamicVariableBuilder().withId("systemName").withLabel(Messages.getMessage("System.Name")).withToken("$SystemName").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    // A missing property would make getProperty return null, and String.replace
                    // throws NullPointerException on a null replacement; the catch then returns
                    // the value unchanged.
                    return value.replace(variable.getToken(), System.getProperty("os.name"));
                } catch (Exception e) {
                    return value;
                }
            }
            
        }).withoutLevel3().build());

        rootSystem.addItem( new DynamicVariableBuilder().withId("systemVersion").withLabel(Messages.getMessage("System.Version")).withToken("$SystemVersion").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    // os.version is the JVM-reported operating system version string.
                    return value.replace(variable.getToken(), System.getProperty("os.version"));
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());

        rootSystem.addItem( new DynamicVariableBuilder().withId("userDir").withLabel(Messages.getMessage("User.dir")).withToken("$UserDir").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    // user.dir is the JVM's working directory, not the application data folder.
                    return value.replace(variable.getToken(), System.getProperty("user.dir"));

                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());

        rootSystem.addItem( new DynamicVariableBuilder().withId("userHome").withLabel(Messages.getMessage("User.home")).withToken("$UserHome").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    // user.home is the home directory of the user running the JVM.
                    return value.replace(variable.getToken(), System.getProperty("user.home"));
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());


        rootSystem.addItem( new DynamicVariableBuilder().withId("userName").withLabel(Messages.getMessage("User.name")).withToken("$UserName").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    // user.name is the account name the JVM runs under.
                    return value.replace(variable.getToken(), System.getProperty("user.name"));
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());

        rootSystem.addItem( new DynamicVariableBuilder().withId("TouchPortalVersion").withLabel(Messages.getMessage("States.TouchPortal_version")).withToken("$TouchPortalVersion").withFormatter(new StringFormatter() {
            @Override
            public String format(DynamicVariable variable, String value) {

                try {
                    // If appVersion is not set yet, the resulting NullPointerException is caught
                    // and the token stays in the text.
                    return value.replace(variable.getToken(), MainJavaFXApp.appVersion.getVersionString());
                } catch (Exception e) {
                    return value;
                }
            }
        }).withoutLevel3().build());

        // The system root is registered only after all of its items are added.
        StateRegistry.getInstance().registerRootGroup(rootSystem);
    }
	
}
