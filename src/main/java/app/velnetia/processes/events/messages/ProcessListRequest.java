package app.velnetia.processes.events.messages;

/**
 * Asks the operating system services for the list of running processes; the answer arrives as a
 * ProcessListMsg.
 */
public class ProcessListRequest {
}
