/*
 * Exercises the library end to end in the example application's Spring context, with the Nacos
 * client pointed at the stub server. Subscriptions are made through the library's HTTP endpoints
 * (via MockMvc) or its services, while instances and configs are changed directly through the
 * client. Results arrive asynchronously, so tests poll the captured stdout with await rather than
 * asserting at once. All tests share one context and one server, so each test uses its own service
 * names, ports and dataIds to keep state left by other tests from reaching its assertions.
 */
package wang.sunnly.nacos.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static wang.sunnly.nacos.example.NacosStandIn.await;

import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

import wang.sunnly.nacos.support.controller.NacosSupportController;
import wang.sunnly.nacos.support.monitor.listener.MacroNacosListener;
import wang.sunnly.nacos.support.monitor.service.NacosMonitorService;
import wang.sunnly.nacos.support.monitor.service.NacosRegistrateService;
import wang.sunnly.nacos.support.monitor.service.impl.NacosMonitorServiceImpl;
import wang.sunnly.nacos.support.nacosconfig.listener.MacroNacosConfigListener;
import wang.sunnly.nacos.support.nacosconfig.service.MacroNacosConfigService;
import wang.sunnly.nacos.support.nacosconfig.service.NacosConfigMonitorService;
import wang.sunnly.nacos.support.nacosconfig.service.impl.NacosConfigMonitorServiceImpl;

/**
 * The jobs through the example application, with the library's default beans, against the stand-in.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ExtendWith(OutputCaptureExtension.class)
class NacosSupportTest {
    private static final String IP = "127.0.0.1";

    @DynamicPropertySource
    static void nacos(DynamicPropertyRegistry registry) throws Exception {
        NacosStandIn.register(registry);
    }

    @Autowired
    private MockMvc mvc;

    @Autowired
    private NamingService namingService;

    @Autowired
    private NacosRegistrateService registrateService;

    @Autowired
    private MacroNacosConfigService configService;

    /**
     * Every subscribe and unsubscribe endpoint used here is expected to answer with the plain body
     * "true".
     */
    private void call(String url, String expected) throws Exception {
        mvc.perform(get(url)).andExpect(content().string(expected));
    }

    /**
     * Polls the whole captured stdout, so a matching line logged earlier in the same test also
     * counts.
     */
    private static void awaitLog(CapturedOutput output, String line) throws InterruptedException {
        await(() -> output.getOut().contains(line));
    }

    @Test
    void wiresTheLibraryByAutoConfiguration(ApplicationContext context) {
        // These two checks pin the implementation classes, not just that some bean of each type
        // exists.
        assertThat(context.getBean(NacosMonitorService.class)).isInstanceOf(NacosMonitorServiceImpl.class);
        assertThat(context.getBean(NacosConfigMonitorService.class)).isInstanceOf(NacosConfigMonitorServiceImpl.class);
        for (Class<?> type : List.of(ConfigService.class, NamingService.class, MacroNacosListener.class,
                MacroNacosConfigListener.class, NacosRegistrateService.class, MacroNacosConfigService.class,
                NacosSupportController.class)) {
            assertThat(context.getBean(type)).isNotNull();
        }
    }

    @Test
    void subscribedServiceGoingOnlineAndOfflineReachesTheMonitor(CapturedOutput output) throws Exception {
        // The subscription comes first, so that the later registration is a change the monitor
        // sees for this service.
        call("/nacosSupport/regist/order", "true");
        namingService.registerInstance("order", IP, 9001);
        awaitLog(output, "服务【order】发生变化，当前存活实例:1个");
        namingService.deregisterInstance("order", IP, 9001);
        // After deregistration "order" has no instances left, so a different line is expected.
        awaitLog(output, "服务【order】目前未注册到配置中心或已掉线");
    }

    @Test
    void subscribesEachOfSeveralNames(CapturedOutput output) throws Exception {
        // The repeated serviceName parameter carries both names in one request, and each must be
        // subscribed on its own.
        call("/nacosSupport/regist?serviceName=multi-a&serviceName=multi-b", "true");
        namingService.registerInstance("multi-a", IP, 9002);
        namingService.registerInstance("multi-b", IP, 9003);
        awaitLog(output, "Service multi-a Online");
        awaitLog(output, "Service multi-b Online");
    }

    @Test
    void subscribesOnce(CapturedOutput output) throws Exception {
        call("/nacosSupport/registonce/once", "true");
        namingService.registerInstance("once", IP, 9004);
        awaitLog(output, "Service once Online");
    }

    @Test
    void unsubscribedServiceNoLongerReachesTheMonitor(CapturedOutput output) throws Exception {
        call("/nacosSupport/regist/gone", "true");
        call("/nacosSupport/regist/still", "true");
        // The unsubscribe happens before any instance exists, so no event for "gone" should ever
        // be logged.
        call("/nacosSupport/unregist/gone", "true");
        namingService.registerInstance("gone", IP, 9005);
        namingService.registerInstance("still", IP, 9006);
        // "still" is registered after "gone", so by the time its line appears, an event for "gone"
        // has had time to be logged before its absence is checked.
        awaitLog(output, "Service still Online");
        assertThat(output.getOut()).doesNotContain("Service gone");
    }

    @Test
    void filterOnlineKeepsHealthyNamesInInputOrder() throws Exception {
        namingService.registerInstance("up-2", IP, 9007);
        namingService.registerInstance("up-1", IP, 9008);
        Instance sick = new Instance();
        sick.setIp(IP);
        sick.setPort(9009);
        // The stub stores healthy=false as sent, which gives a registered but unhealthy instance.
        sick.setHealthy(false);
        namingService.registerInstance("sick", sick);
        // Trace: up-2 is kept, sick is dropped as unhealthy, nobody is dropped with no instances,
        // and up-1 is kept, so the result follows query order and not registration order.
        call("/nacosSupport/filterOnline?services=up-2&services=sick&services=nobody&services=up-1",
                "[\"up-2\",\"up-1\"]");
    }

    @Test
    void groupAndClusterSubscriptionsReachTheMonitor(CapturedOutput output) throws Exception {
        // Covers the group, cluster, and group-plus-cluster overloads and the one-off subscription
        // with a group, and each must return true.
        assertThat(registrateService.registrateService("in-group", "GRP")).isTrue();
        assertThat(registrateService.registrateService("in-cluster", List.of("c1"))).isTrue();
        assertThat(registrateService.registrateService("in-both", "GRP", List.of("c1"))).isTrue();
        assertThat(registrateService.registrateOnceService("once-group", "GRP")).isTrue();
        namingService.registerInstance("in-group", "GRP", IP, 9010);
        // The instance is placed in cluster c1 so that it matches the cluster the subscription
        // asked for.
        namingService.registerInstance("in-cluster", IP, 9011, "c1");
        namingService.registerInstance("in-both", "GRP", IP, 9012, "c1");
        namingService.registerInstance("once-group", "GRP", IP, 9013);
        for (String name : List.of("in-group", "in-cluster", "in-both", "once-group")) {
            awaitLog(output, "Service " + name + " Online");
        }
    }

    @Test
    void resolvesTheAddressOfAHealthyInstance() throws Exception {
        namingService.registerInstance("addressed", IP, 9014);
        assertThat(registrateService.getUri("addressed")).isEqualTo("http://127.0.0.1:9014");
    }

    @Test
    void readsPublishesAndRemovesConfig() throws Exception {
        // A missing dataId yields null rather than an exception.
        assertThat(configService.getConfig("absent", "G")).isNull();
        assertThat(configService.publishConfig("app", "G", "k=v")).isTrue();
        assertThat(configService.getConfig("app", "G")).isEqualTo("k=v");
        assertThat(configService.removeConfig("app", "G")).isTrue();
        assertThat(configService.getConfig("app", "G")).isNull();
    }

    @Test
    void listenedConfigReachesTheMonitorUntilRemoved(CapturedOutput output) throws Exception {
        configService.addConfigListener("watched", "G");
        // "marker" is a second listened dataId whose update serves as a sign that later
        // notifications have been delivered.
        configService.addConfigListener("marker", "G");
        configService.publishConfig("watched", "G", "first");
        awaitLog(output, "当前内容:first");
        // After removal, publishing to "watched" must no longer log its content.
        configService.removeConfigListener("watched", "G");
        configService.publishConfig("watched", "G", "after-removal");
        configService.publishConfig("marker", "G", "marked");
        // The marker is published last, so once its content appears, an "after-removal" line would
        // normally have shown up as well.
        awaitLog(output, "当前内容:marked");
        assertThat(output.getOut()).doesNotContain("当前内容:after-removal");
    }
}
