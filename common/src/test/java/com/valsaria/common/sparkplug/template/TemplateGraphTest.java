/*
 * Checks that the template graph sorts Sparkplug template definitions so that each one comes after
 * the definitions it refers to. This includes references nested inside inline template members,
 * and a reference cycle must still yield each definition exactly once.
 */
package com.valsaria.common.sparkplug.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.Template;
import org.junit.jupiter.api.Test;

class TemplateGraphTest {

	/**
	 * Wraps a template, either a definition or an instance with the given ref and members, in a
	 * Template-typed metric. The definition and instance helpers below are shorthands for it.
	 */
	private static Metric template(String name, String ref, boolean definition, Metric... members) throws Exception {
		Template.TemplateBuilder builder = new Template.TemplateBuilder().definition(definition).templateRef(ref);
		for (Metric member : members) {
			builder.addMetric(member);
		}
		return new Metric.MetricBuilder(name, MetricDataType.Template, builder.createTemplate()).createMetric();
	}

	private static Metric definition(String name, Metric... members) throws Exception {
		return template(name, null, true, members);
	}

	private static Metric instance(String name, String ref) throws Exception {
		return template(name, ref, false);
	}

	private static List<String> sortedNames(TemplateGraph graph) {
		return graph.sort().stream().map(Metric::getName).collect(Collectors.toList());
	}

	@Test
	void definitionsComeAfterTheDefinitionsTheyReferTo() throws Exception {
		TemplateGraph graph = new TemplateGraph();
		// The ghost member refers to a definition that is never added, and the expected order
		// contains no entry for it.
		graph.addNode(definition("Pump", instance("motor", "Motor"), instance("ghost", "NotInPayload")));
		// the reference to Bearing sits in an inline member, one level down
		graph.addNode(definition("Motor", template("parts", null, false, instance("bearing", "Bearing"))));
		graph.addNode(definition("Bearing",
				new Metric.MetricBuilder("temp", MetricDataType.Float, 1.5f).createMetric()));

		// Bearing is only reachable from Motor through the parts member, yet it is still placed
		// before Motor.
		assertEquals(List.of("Bearing", "Motor", "Pump"), sortedNames(graph));
	}

	@Test
	void aCycleIsBrokenAndEveryDefinitionListedOnce() throws Exception {
		TemplateGraph graph = new TemplateGraph();
		graph.addNode(definition("A", instance("b", "B")));
		graph.addNode(definition("B", instance("a", "A")));
		graph.addNode(definition("C", instance("a", "A")));

		// A and B refer to each other; the test expects B, A, C, with C after A, the only
		// definition C refers to.
		assertEquals(List.of("B", "A", "C"), sortedNames(graph));
	}
}
