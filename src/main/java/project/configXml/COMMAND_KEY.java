/*
 * Lists the commands that can be sent to a port and decides whether a given port can run each one.
 * validateSupportByPort is the single entry point. It lets broker-level commands through without a
 * port, then runs the constant's own validate hook and checks options-file and license-file
 * support. Allocation commands pass when the port supports allocations, and any other command must
 * be configured on the port unless it is exempt. Composite constants validate by calling
 * validateSupportByPort on each command they are built from.
 */
package project.configXml;

import java.io.File;
import java.util.List;

public enum COMMAND_KEY {
    unknown,
    status,
    data_inquiry,
    @Deprecated
    sub_inquiry,
    start,
    stop,
    /**
     * The port is rejected unless reread is configured on it or it reports reread with restart.
     */
    reread {
        @Override
        protected void validate(Port port) throws InvalidCommandException {
            if (!port.isCommandConfigured(reread) && !port.isRereadWithRestart()) {
                throw new InvalidCommandException("Reread is not supported for " + port.getLMType());
            }
        }
    },
    save_option_file {
        @Override
        boolean isOptionsFileCommand() {
            return true;
        }
    },
    reset_license_file {
        @Override
        boolean isLicenseFileCommand() {
            return true;
        }
    },
    reset_option_file {
        @Override
        boolean isOptionsFileCommand() {
            return true;
        }
    },
    fetch_file,
    remove_license,
    denial,
    /**
     * The full remove_license check must pass, while this command needs no configured entry of its
     * own.
     */
    remove_few_licenses {
        @Override
        protected void validate(Port port) throws InvalidCommandException {
            remove_license.validateSupportByPort(port);
        }
    },
    upload_license_file {
        @Override
        boolean isLicenseFileCommand() {
            return true;
        }
    },
    /**
     * The full checks for both upload_license_file and reread must pass, in that order, so the
     * first failure is the one reported.
     */
    upload_license_file_reread {
        @Override
        boolean isLicenseFileCommand() {
            return true;
        }

        @Override
        public void validate(Port port) throws InvalidCommandException {
            upload_license_file.validateSupportByPort(port);
            reread.validateSupportByPort(port);
        }
    },
    /**
     * License-file support plus full stop and start checks are required.
     */
    upload_license_file_restart {
        @Override
        boolean isLicenseFileCommand() {
            return true;
        }

        @Override
        public void validate(Port port) throws InvalidCommandException {
            upload_license_file.validateSupportByPort(port);
            stop.validateSupportByPort(port);
            start.validateSupportByPort(port);
        }
    },
    /**
     * A configured and enabled restart command is validated directly. If it is missing or
     * disabled, both stop and start must pass the full check instead.
     */
    restart {
        @Override
        public void validate(Port port) throws InvalidCommandException {
            Command command = port.getCommandByKey(this);
            if (command != null && command.isEnabled()) {
                command.validate();
            } else {
                stop.validateSupportByPort(port);
                start.validateSupportByPort(port);
            }
        }
    },
    custom,
    stop_transmitting,
    broker_restart,
    send_logs,
    standby,
    allocations,
    create_allocation,
    delete_allocation,
    update_broker,
    enable_option_file {
        @Override
        boolean isOptionsFileCommand() {
            return true;
        }
    },
    stop_watch_option_file {
        @Override
        boolean isOptionsFileCommand() {
            return true;
        }
    };

    /**
     * Validates that port is suitable for execution of this command.
     *
     * @param port port to validate
     * @throws InvalidCommandException if port does not support the command
     */
    protected void validate(Port port) throws InvalidCommandException {

    }

    /**
     * Fails without license-file support, and also when the license file list is null or empty.
     */
    private static void validateLicenseFileCommand(Port port) throws InvalidCommandException {
        boolean licenseFileSupported = port.isLicenseFileSupported();
        if (!licenseFileSupported) {
            throw new InvalidCommandException("License file is not supported for " + port.getLMType());
        }

        List<File> licenseFiles = port.getLicenseFiles();
        if (licenseFiles == null || licenseFiles.isEmpty()) {
            throw new InvalidCommandException(String.format("No license files configured for %s:%s", port.getServerName(),
                    port.getPortAsNumber()));
        }
    }

    /**
     * Steps run in a fixed order: the constant's hook, the options-file check, the license-file
     * check, the allocation shortcut, the configured-command check and finally the command's own
     * validation. For example, upload_license_file on a port with license-file support but no
     * files fails in validateLicenseFileCommand with "No license files configured for host:port".
     */
    public final void validateSupportByPort(Port port) throws InvalidCommandException {
        // here port might be null if not defined for broker commands
        if (port == null) {
            // With a null port, every command that is not a broker command fails immediately.
            if (isBrokerCommand()) {
                return;
            } else {
                throw new InvalidCommandException("No port specified for " + this + " to run");
            }
        }
        validate(port);
        boolean optionsFileCommand = isOptionsFileCommand();
        if (optionsFileCommand && !port.getLicenseManagerSettings().isOptionsFileSupported()) {
            throw new InvalidCommandException(this + " is not supported for " + port.getLMType());
        }

        boolean licenseFileCommand = isLicenseFileCommand();

        if (licenseFileCommand) {
            validateLicenseFileCommand(port);
        }

        // When allocations are supported, create_allocation and delete_allocation return here and
        // need no configured entry; otherwise they fall through to the configured check.
        if (this == create_allocation || this == delete_allocation) {
            if (port.supportsAllocations()) {
                return;
            }
        }

        boolean configured = port.isCommandConfigured(this);
        // fetch_file, restart, remove_few_licenses, reread (whose hook has already required an
        // entry or reread with restart) and all options-file and license-file commands are exempt
        // from needing a configured entry.
        if (this != fetch_file && this != restart && this != remove_few_licenses && this != reread && !optionsFileCommand
                && !licenseFileCommand && !configured) {
            throw new InvalidCommandException(String.format("%s command is not supported for port %s:%s ", this,
                    port.getServerName(), port.getPortAsNumber()));
        }
        // When an entry is configured, its own validation runs, even for exempt commands.
        if (configured) {
            Command command = port.getCommandByKey(this);
            command.validate();
        }
    }

    /**
     * These commands act on the broker itself and may be validated without a port.
     */
    private boolean isBrokerCommand() {
        return this == stop_transmitting || this == broker_restart || this == send_logs || this == custom
                || this == update_broker || this == standby;
    }

    /**
     * Options-file constants override this to return true, so validateSupportByPort requires
     * options-file support from the license manager settings.
     */
    boolean isOptionsFileCommand() {
        return false;
    }

    boolean isLicenseFileCommand() {
        return false;
    }
}
