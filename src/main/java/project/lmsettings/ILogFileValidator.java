/*
 * Single-method contract that checks a log file name and returns an optional String result.
 */
package project.lmsettings;

import java.util.Optional;

public interface ILogFileValidator {

    Optional<String> validate(String fileName);
}
