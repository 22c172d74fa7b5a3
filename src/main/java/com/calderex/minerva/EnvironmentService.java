/*
 * Holds the fixed table of server environments and the one currently selected, whose appUrl
 * DownloadTask reads when building download URLs. Selecting an environment persists its id through
 * FileSystemService before switching, so FileSystemService.init must have run first.
 */
package com.calderex.minerva;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public abstract class EnvironmentService
{
    /**
     * Stays null until setEnvironment or selectProduction runs; readers such as DownloadTask
     * dereference it directly.
     */
    static Environment currentEnvironment = null;

    /**
     * Raw List of Environment objects; only the production entry reads system properties, using
     * the literal defaults when those properties are unset.
     */
    static final List environments = new ArrayList(Arrays.asList(new Environment[]
    {
        new Environment("production", "Production", System.getProperty("minerva.appUrl", "https://app.vendor.example"), System.getProperty("minerva.servicesUrl", "https://services.vendor.example")),
        new Environment("clinical", "Clinical", "https://clinical.vendor.example", "https://services.vendor.example:3002"),
        new Environment("staging", "Staging", "https://staging.vendor.example", "https://services.vendor.example:3001"),
        new Environment("dev", "Dev", "https://dev.vendor.example", "https://services.vendor.example:3006"),
        new Environment("alex", "Alex's Remote", "https://alex.vendor.example", "https://services.vendor.example:3010"),
        new Environment("jordan", "Jordan", "https://jordan.vendor.example", "https://services.vendor.example:3005"),
        new Environment("alex-laptop", "Alex's Laptop", "http://alex-laptop.example", "http://alex-laptop.example:3000"),
        new Environment("sam", "Sam's Remote", "https://sam.vendor.example", "https://services.vendor.example:3020"),
        new Environment("sam-local", "Sam's Local", "http://sam-desktop.example", "http://sam-desktop.example:3000"),
    }));

    /**
     * Linear scan with case-sensitive equals on id; the first match wins, and an unknown name
     * yields null.
     */
    static private Environment findEnvironment(String name)
    {
        Iterator i = environments.iterator();
        while (i.hasNext())
        {
            Environment environment = (Environment)i.next();
            if (environment.id.equals(name))
                return environment;
        }
        return null;
    }

    static void selectProduction()
    {
        selectEnvironment("production");
    }

    /**
     * Persisting happens before the assignment, so the saved id and currentEnvironment agree once
     * this returns.
     */
    static void setEnvironment(Environment environment)
    {
        ConsoleLog.log("EnvironmentService.setEnvironment", "set to '" + environment.displayName + "'");
        FileSystemService.instance.saveEnvironmentName(environment.id);
        currentEnvironment = environment;
    }

    /**
     * Passes the lookup result straight to setEnvironment without checking it.
     */
    static private void selectEnvironment(String name)
    {
        Environment environment = findEnvironment(name);
        setEnvironment(environment);
    }
}
