/*
 * Stand-in license-manager daemon. It grants no licence: it only listens on a TCP port under a
 * real manager's process name, so that detection finds it, and tells each connection who it is.
 * Started as "lmgrd -c <license file> -l <debug log>" it takes its port from the license file's
 * SERVER line and writes a start line to the debug log; started as "lserv" it listens on $LSPORT,
 * or 5093. Each connection gets one line, "<name> <license file>", and is closed.
 */
#include <netinet/in.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static int server_port(const char *license)
{
    char line[1024], keyword[64], host[256], hostid[256];
    int port = 27000;
    FILE *f = license ? fopen(license, "r") : NULL;
    if (!f)
        return port;
    while (fgets(line, sizeof line, f))
        if (sscanf(line, "%63s %255s %255s %d", keyword, host, hostid, &port) == 4 && !strcmp(keyword, "SERVER"))
            break;
    fclose(f);
    return port;
}

int main(int argc, char **argv)
{
    const char *name = strrchr(argv[0], '/') ? strrchr(argv[0], '/') + 1 : argv[0];
    const char *license = "", *log = NULL;
    for (int i = 1; i + 1 < argc; i++) {
        if (!strcmp(argv[i], "-c"))
            license = argv[++i];
        else if (!strcmp(argv[i], "-l"))
            log = argv[++i];
    }
    int port = !strcmp(name, "lmgrd") ? server_port(license) : (getenv("LSPORT") ? atoi(getenv("LSPORT")) : 5093);

    int s = socket(AF_INET, SOCK_STREAM, 0), on = 1;
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons(port), .sin_addr.s_addr = htonl(INADDR_ANY)};
    setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
    if (bind(s, (struct sockaddr *) &addr, sizeof addr) || listen(s, 16)) {
        perror(name);
        return 1;
    }
    if (log) {
        FILE *f = fopen(log, "a");
        time_t now = time(NULL);
        char stamp[16];
        strftime(stamp, sizeof stamp, "%H:%M:%S", localtime(&now));
        if (f) {
            fprintf(f, "%s (%s) License server stand-in started on port %d, license file %s\n", stamp, name, port, license);
            fclose(f);
        }
    }
    for (;;) {
        int c = accept(s, NULL, NULL);
        if (c < 0)
            continue;
        dprintf(c, "%s %s\n", name, license);
        close(c);
    }
}
