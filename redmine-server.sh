#!/bin/sh
# Installs Debian's Redmine on SQLite, enables its REST API, takes the admin's API key, makes a
# private project "Plugin Test" with every tracker and a member, and starts Redmine on loopback
# (port REDMINE_PORT, by default 3000). Prints the URL and key as shell exports for the tests:
#   eval "$(./redmine-server.sh)"
set -e
PORT=${REDMINE_PORT:-3000}
[ "$(id -u)" = 0 ] || SUDO=sudo
if ! dpkg -s redmine redmine-sqlite ruby-webrick >/dev/null 2>&1; then
  $SUDO apt-get update -qq >&2
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -q redmine redmine-sqlite ruby-webrick >&2
fi
cd /usr/share/redmine
grep -qs webrick Gemfile.local || echo "gem 'webrick'" | $SUDO tee -a Gemfile.local >/dev/null
KEY=$($SUDO bundle exec rails runner -e production '
  Setting.rest_api_enabled = "1"
  Setting.login_required = "1"
  admin = User.find_by_login("admin")
  admin.update_column(:must_change_passwd, false)
  project = Project.find_by_identifier("plugin-test") ||
    Project.create!(name: "Plugin Test", identifier: "plugin-test", is_public: false,
                    tracker_ids: Tracker.pluck(:id), enabled_module_names: ["issue_tracking"])
  tester = User.find_by_login("tester") || User.new(firstname: "Test", lastname: "Runner",
    mail: "tester@example.com").tap { |user| user.login = "tester"; user.password = "tester-password"; user.save! }
  Member.create!(project: project, principal: tester, role_ids: [Role.givable.first.id]) unless tester.member_of?(project)
  puts admin.api_key' 2>/dev/null | tail -1)
URL=http://127.0.0.1:$PORT
if ! curl -sf -o /dev/null "$URL/login"; then
  $SUDO bundle exec rails server -e production -b 127.0.0.1 -p "$PORT" -d >&2
  for i in $(seq 60); do curl -sf -o /dev/null "$URL/login" && break; sleep 1; done
fi
curl -sf -o /dev/null -H "X-Redmine-API-Key: $KEY" "$URL/projects.json"
echo "export REDMINE_URL=$URL REDMINE_API_KEY=$KEY"
