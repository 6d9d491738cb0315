/*
 * Conditions a descriptor command may require, matched by name against its condition text
 * ("x" or "not x"): the port runs as a Windows service, or the agent runs on Windows or Linux.
 */
package project.lmsettings;

import project.configXml.Port;

import tools.SystemTools;

public enum Conditions {
    use_service {
        @Override
        public boolean isMet(Port port) {
            return port.getUseService();
        }
    },
    windows {
        @Override
        public boolean isMet(Port port) {
            return SystemTools.isWindows();
        }
    },
    linux {
        @Override
        public boolean isMet(Port port) {
            return SystemTools.isLinux();
        }
    };

    public abstract boolean isMet(Port port);
}
