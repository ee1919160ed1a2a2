package com.valsaria.common.sparkplug.template;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.MetricDataType;
import org.eclipse.tahu.message.model.Template;

/**
 * The Template (UDT) definitions of a payload with the definitions each one refers to, so they can be listed
 * with every definition after the ones it depends on.
 */
public class TemplateGraph {

	/**
	 * Insertion order decides the output order among independent definitions. Adding a name again
	 * replaces its node but keeps its first position.
	 */
	private final Map<String, TemplateNode> nodes = new LinkedHashMap<>();

	public void addNode(Metric metric) {
		nodes.put(metric.getName(), new TemplateNode(metric));
	}

	public int size() {
		return nodes.size();
	}

	/**
	 * The definitions in dependency order: each after the definitions its members refer to. References to
	 * definitions not in the graph are skipped, and a cycle is broken where it is found.
	 */
	public List<Metric> sort() {
		List<Metric> sorted = new ArrayList<>();
		// A name is marked visited before its dependencies. In a cycle A to B to A started at A, B
		// is therefore listed before A even though B depends on A.
		Set<String> visited = new HashSet<>();
		for (String name : nodes.keySet()) {
			visit(name, visited, sorted);
		}
		return sorted;
	}

	private void visit(String name, Set<String> visited, List<Metric> sorted) {
		TemplateNode node = nodes.get(name);
		// Skips references to names never added, and names already visited.
		if (node == null || !visited.add(name)) {
			return;
		}
		for (String dependency : node.getDependencies()) {
			visit(dependency, visited, sorted);
		}
		// Post-order: with A referring to B, both added, the result is B then A.
		sorted.add(node.getMetric());
	}

	/**
	 * One Template metric and the names of the definitions its members (at any depth) refer to.
	 */
	public class TemplateNode {

		private final Metric metric;
		/**
		 * Ordered set, so a definition referred to several times is listed once, in order of first
		 * reference.
		 */
		private final Set<String> dependencies = new LinkedHashSet<>();

		public TemplateNode(Metric metric) {
			this.metric = metric;
			// A metric whose value is not a Template has no dependencies.
			if (metric.getValue() instanceof Template) {
				addDependencies((Template) metric.getValue());
			}
		}

		private void addDependencies(Template template) {
			if (template.getMetrics() == null) {
				return;
			}
			for (Metric member : template.getMetrics()) {
				if (MetricDataType.Template.equals(member.getDataType()) && member.getValue() instanceof Template) {
					Template memberTemplate = (Template) member.getValue();
					if (memberTemplate.getTemplateRef() != null) {
						dependencies.add(memberTemplate.getTemplateRef());
					}
					// Recursing collects references from nested templates at any depth, not only
					// direct members.
					addDependencies(memberTemplate);
				}
			}
		}

		public Metric getMetric() {
			return metric;
		}

		public Set<String> getDependencies() {
			return dependencies;
		}
	}
}
