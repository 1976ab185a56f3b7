/*
 * Checks that an application-defined NacosMonitorService bean is the one called when a subscribed
 * service changes. The bean records each call as a "name state count" string in a static list, and
 * the test waits for the expected strings after registering and then removing one instance. The
 * extra configuration gives this class its own Spring context, but NacosStandIn still supplies the
 * shared stub server.
 */
package wang.sunnly.nacos.example;

import static org.assertj.core.api.Assertions.assertThat;
import static wang.sunnly.nacos.example.NacosStandIn.await;

import com.alibaba.nacos.api.naming.NamingService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import wang.sunnly.nacos.support.monitor.service.NacosMonitorService;
import wang.sunnly.nacos.support.monitor.service.NacosRegistrateService;

/**
 * An application's own NacosMonitorService replaces the library's default and gets the bare name and state.
 */
@SpringBootTest
class OwnMonitorTest {
    /**
     * Static, so the bean's lambda can reach it; copy-on-write, because the callbacks may come
     * from client threads while the test thread reads it.
     */
    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @DynamicPropertySource
    static void nacos(DynamicPropertyRegistry registry) throws Exception {
        NacosStandIn.register(registry);
    }

    @TestConfiguration
    static class OwnMonitor {
        @Bean
        NacosMonitorService ownMonitor() {
            // For example, one instance at port 9100 on "own" is recorded as "own SERVICE_ONLINE
            // 1".
            return (instances, serviceName, state) -> CALLS.add(serviceName + " " + state + " " + instances.size());
        }
    }

    @Autowired
    private NacosRegistrateService registrateService;

    @Autowired
    private NamingService namingService;

    @Test
    void ownMonitorReceivesBareNameAndState() throws Exception {
        assertThat(registrateService.registrateService("own")).isTrue();
        namingService.registerInstance("own", "127.0.0.1", 9100);
        await(() -> CALLS.contains("own SERVICE_ONLINE 1"));
        namingService.deregisterInstance("own", "127.0.0.1", 9100);
        // After deregistration no instance remains, so the offline call reports a size of 0.
        await(() -> CALLS.contains("own SERVICE_OFFLINE 0"));
    }
}
