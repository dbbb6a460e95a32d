/*
 * Starts a Spring Boot context, takes the UidGenerator bean from it and prints its class name and
 * five IDs.
 */
package com.brivevan.icap.open.examples;

import com.brivevan.icap.open.uid.UidGenerator;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * UID starter示例：取自动配置的UidGenerator，打印几个ID
 */
@SpringBootApplication
public class UidExampleApplication {

    public static void main(String[] args) {
        // Try-with-resources closes the context once the IDs are printed, so the program ends and
        // does not keep running.
        try (ConfigurableApplicationContext context = SpringApplication.run(UidExampleApplication.class, args)) {
            UidGenerator generator = context.getBean(UidGenerator.class);
            System.out.println("UidGenerator: " + generator.getClass().getSimpleName());
            // Each getUID call asks the same bean for a new ID.
            for (int i = 0; i < 5; i++) {
                System.out.println("uid: " + generator.getUID());
            }
        }
    }
}
