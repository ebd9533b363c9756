package app.core.model4;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * The argument list the start-application and script actions hand to Runtime.exec.
 */
class CommandLineTest {

    @Test
    void userArgumentsFollowTheProgramAndQuotedWordsStayTogether() {
        CommandLine cmd = new CommandLine();
        cmd.parse("-v  \"C:\\My Files\\a.txt\" --x=\"two words\"");
        cmd.addLeadingArgs("cmd.exe", "/c", "run.bat");

        assertArrayEquals(new String[] { "cmd.exe", "/c", "run.bat", "-v", "C:\\My Files\\a.txt", "--x=two words" }, cmd.toArray());
        assertArrayEquals(cmd.toArray(), cmd.getCommandline());
    }

    @Test
    void emptyQuotesGiveAnEmptyArgumentAndBlankTextNone() {
        CommandLine cmd = new CommandLine();
        cmd.parse("a \"\" b");
        assertArrayEquals(new String[] { "a", "", "b" }, cmd.toArray());

        CommandLine blank = new CommandLine();
        blank.parse("   ");
        blank.addLeadingArgs("/usr/bin/open");
        assertArrayEquals(new String[] { "/usr/bin/open" }, blank.toArray());
    }
}
